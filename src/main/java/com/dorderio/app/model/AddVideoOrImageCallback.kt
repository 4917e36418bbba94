package com.dorderio.app.model

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Receives the part made from picked media in the background: on success the part replaces
 * [originalSegments] of [project] (AddVideoOrImageSuccess), else [callback] gets the error, both
 * on the UI thread.
 */
class AddVideoOrImageCallback(
    val project: VideoProject,
    val originalSegments: List<VideoPart>,
    val callback: (VideoPart?, Throwable?) -> Unit
) : (AnkoAsyncContext<Context>, VideoPart?, Throwable?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<Context>, result: VideoPart?, e: Throwable?) {
        if (result != null)
            ctx.uiThread(AddVideoOrImageSuccess(this, result))
        else
            ctx.uiThread(AddVideoOrImageFailure(this, e))
    }
}
