package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.offerAppInstall

internal class BrandKitVideosEventUpgrade(private val videos: BrandKitVideos) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Skipped when detached; always offers the standard Dorderio app, never Pro.
        videos.activity?.offerAppInstall(App.DORDERIO.packageName(), "video editing")
    }
}
