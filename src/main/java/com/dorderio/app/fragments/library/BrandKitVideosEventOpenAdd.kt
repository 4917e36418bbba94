/*
 * Positive-button action that opens the chosen editor app at its add-video route, with the brand
 * kit's company and the event payload as query parameters; nothing happens when the screen has no
 * activity.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.openInApp
import com.dorderio.core.util.toUrlPath

internal class BrandKitVideosEventOpenAdd(

    private val videos: BrandKitVideos,
    private val dorderioInstalled: App,
    private val event: Event

) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        videos.activity?.openInApp(
            dorderioInstalled,
            "${toUrlPath(RedirectTarget.ADD_VIDEO)}?company=${videos.brandKitContext.company()}&type=${event.payload}"
        )
    }
}
