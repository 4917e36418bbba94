/*
 * Sends a background colour to the editor as hex through the web view, then sends a
 * cmdEditorElementUpdated event for the background.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.Event
import com.dorderio.core.base.hex as colorToHex
import com.dorderio.menus.R.id as ViewIds
import web.callEditorWithJson

class SetBackgroundHandler(private val activity: DesignEditorActivity) : Function1<Number, Unit> {
    override fun invoke(color: Number) {
        val hex = color.toInt().colorToHex().let {
            // A colour of 0 is sent as none instead of its hex form.
            if (color.toInt() == 0) "none" else it
        }

        (activity.findCachedViewById(ViewIds.webView) as WebView?)?.callEditorWithJson("background", "{'color' : '$hex'}")
        Event("cmdEditorElementUpdated", "background").send(0L)
    }
}
