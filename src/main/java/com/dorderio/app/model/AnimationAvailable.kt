package com.dorderio.app.model

import com.dorderio.app.utilities.advancedToolsEnabled
import com.dorderio.app.utilities.canTryAnimation
import com.dorderio.app.utilities.microApp
import kotlin.jvm.internal.Lambda

/**
 * Checks run left to right; microApp() is only queried after both earlier checks return true.
 */
class AnimationAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = AnimationAvailable()
    }

    // Without a micro app the option is shown; otherwise the micro app decides
    override fun invoke() = canTryAnimation() && advancedToolsEnabled() && microApp()?.isAvailable() != false
}
