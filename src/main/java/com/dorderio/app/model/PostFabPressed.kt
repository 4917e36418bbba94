/*
 * Shared action that ignores its Context and posts a new Event named cmdFabPressed each time it is
 * invoked.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda

class PostFabPressed private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = PostFabPressed()
    }

    override fun invoke(ctx: Context) {
        Event("cmdFabPressed").post()
    }
}
