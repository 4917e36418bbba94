/*
 * Shared action that ignores its Context and posts a cmdStartPdfEdit Event, the only one here
 * created with pinned set to true.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda

class PostStartPdfEdit private constructor() : Lambda<Unit>(1), (Context) -> Unit {
    companion object {
        val instance = PostStartPdfEdit()
    }

    override fun invoke(ctx: Context) {
        Event("cmdStartPdfEdit", pinned = true).post()
    }
}
