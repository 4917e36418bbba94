/*
 * Shared zero-argument predicate whose every call returns canTryAiImage's current result, checked
 * again each time.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canTryAiImage
import kotlin.jvm.internal.Lambda

class AiImageAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = AiImageAvailable()
    }

    override fun invoke() = canTryAiImage()
}
