/*
 * Receives an audio import result off the UI thread. On success it puts the part at the front of
 * the project, then switches to the UI thread for the follow-up.
 */
package com.dorderio.app.model

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AddAudioPartCallback(
    val project: VideoProject,
    val callback: (VideoPart?, Throwable?) -> Unit
) : (AnkoAsyncContext<Context>, VideoPart?, Throwable?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<Context>, result: VideoPart?, e: Throwable?) {
        if (result != null) {
            // Index 0 puts the new audio part before every existing page.
            project.pages.add(0, result)
            project.notifyChanged(true)
            ctx.uiThread(AddAudioSuccess(this, result))
        } else
            ctx.uiThread(AddAudioFailure(this, e))
    }
}
