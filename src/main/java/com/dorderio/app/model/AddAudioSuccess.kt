/*
 * On the UI thread, announces an added audio part, then passes it to the caller.
 */
package com.dorderio.app.model

import android.content.Context

class AddAudioSuccess(
    val outer: AddAudioPartCallback,
    val part: VideoPart
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        Event("cmdAddVideoPart", project = outer.project, part = part).post(0L)
        outer.callback(part, null)
    }
}
