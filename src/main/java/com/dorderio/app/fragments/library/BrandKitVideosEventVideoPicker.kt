/*
 * Negative-button action that launches the video picker for the library flow, passing the brand
 * kit context as its ordinal and the current folder id as extras.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.core.util.launchActivity

internal class BrandKitVideosEventVideoPicker(private val videos: BrandKitVideos) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        videos.launchActivity(
            VideoPickerActivity::class.java,
            "argMediaPickingFlow" to "LIBRARY_VIDEO",
            "argBrandKitContext" to videos.brandKitContext.ordinal,
            "argFolderId" to videos.folderId()
        )
    }
}
