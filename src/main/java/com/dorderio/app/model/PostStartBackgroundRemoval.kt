/*
 * Shared action that ignores its Context and posts a new Event named cmdStartBackgroundRemoval
 * each time it is invoked, with no availability check.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda

class PostStartBackgroundRemoval private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = PostStartBackgroundRemoval()
    }

    override fun invoke(ctx: Context) {
        Event("cmdStartBackgroundRemoval").post()
    }
}
