package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.offerAppInstall

/** "Get Dorderio for free": offers to install the Dorderio app for editing videos */
internal class BrandKitVideosAddClickGetDorderio(private val videos: BrandKitVideos) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        videos.activity?.offerAppInstall(App.DORDERIO.packageName, "video editing")
    }
}

/** Cancel: the dialog only closes */
internal object BrandKitVideosAddClickCancel : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
