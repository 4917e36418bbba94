/*
 * Sets up the add prompt's buttons: a positive one that hands this videos screen to
 * BrandKitVideosAddClickGetDorderio, and a cancel one handled by BrandKitVideosAddClickCancel.
 */
package com.dorderio.app.fragments.library

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.AlertCompat
import com.dorderio.core.util.cancelButton
import com.dorderio.menus.R

internal class BrandKitVideosAddClickDialog(private val videos: BrandKitVideos) : (AlertCompat<out AlertDialog>) -> Unit {
    override fun invoke(alertCompat: AlertCompat<out AlertDialog>): Unit = with(alertCompat) {
        positiveButton(R.string.get_dorderio_for_free, BrandKitVideosAddClickGetDorderio(videos))
        cancelButton(BrandKitVideosAddClickCancel)
    }
}
