/*
 * Routes a tapped event down one of three paths: adding a video directly, opening an installed
 * editor app at its add-video screen, or showing a prompt whose buttons BrandKitVideosEventDialog
 * sets up.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.shouldSkipVideoEditing
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.display
import com.dorderio.core.util.toUrlPath
import com.dorderio.menus.R

suspend fun BrandKitVideos.showEventDialog(event: Event) {
    // The payload is passed on only when it is a VideoPart.Type; any other payload becomes null.
    if (shouldSkipVideoEditing() || event.payload == VideoPart.Type.ADD) {
        addVideo(event.payload as? VideoPart.Type)
    } else if (event.payload != VideoPart.Type.VIDEO && (App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this))) {
        // Pro is preferred when both apps are installed
        activity?.openInApp(if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO, "${toUrlPath(RedirectTarget.ADD_VIDEO)}?company=${brandKitContext.company()}&type=${event.payload}")
    } else {
        // Reached for VIDEO payloads or when no editor app is installed, so the result here may be
        // null.
        val dorderioInstalled = if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else
            if (App.DORDERIO.isInstalled(this)) App.DORDERIO else null

        alertCompat(R.string.want_to_quickly_edit_your_videos_first_before_uploading_them_to_your_designs_q) {
            BrandKitVideosEventDialog(dorderioInstalled, this@showEventDialog, event)(this)
        }.display()
    }
}
