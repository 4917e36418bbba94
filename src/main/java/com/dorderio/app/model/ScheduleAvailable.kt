/*
 * Shared zero-argument predicate that returns canSchedule's result, recomputed on every call
 * rather than stored.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canSchedule
import kotlin.jvm.internal.Lambda

class ScheduleAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = ScheduleAvailable()
    }

    override fun invoke() = canSchedule()
}
