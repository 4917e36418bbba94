/*
 * Shared action that ignores its Context and posts a new Event named cmdTryAiWrite each time it is
 * invoked.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda

class PostTryAiWrite private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = PostTryAiWrite()
    }

    override fun invoke(ctx: Context) {
        Event("cmdTryAiWrite").post()
    }
}
