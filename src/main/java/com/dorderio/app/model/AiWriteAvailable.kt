/*
 * Shared zero-argument predicate that answers by calling canTryAiWrite anew on each invocation, so
 * no result is cached.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canTryAiWrite
import kotlin.jvm.internal.Lambda

class AiWriteAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = AiWriteAvailable()
    }

    override fun invoke() = canTryAiWrite()
}
