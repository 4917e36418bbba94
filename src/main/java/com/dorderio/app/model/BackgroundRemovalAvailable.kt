/*
 * Shared predicate that is true only when canRemoveBackground and advancedToolsEnabled both return
 * true; the && skips the second call once the first is false.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.advancedToolsEnabled
import com.dorderio.app.utilities.canRemoveBackground
import kotlin.jvm.internal.Lambda

class BackgroundRemovalAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = BackgroundRemovalAvailable()
    }

    override fun invoke() = canRemoveBackground() && advancedToolsEnabled()
}
