/*
 * Shared zero-argument predicate that returns true on every call, with no check at all.
 */
package com.dorderio.app.model

import kotlin.jvm.internal.Lambda

class AlwaysAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = AlwaysAvailable()
    }

    override fun invoke() = true
}
