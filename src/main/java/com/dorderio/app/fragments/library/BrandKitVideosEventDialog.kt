/*
 * Builds the buttons of the edit-before-upload prompt: the positive button depends on which editor
 * app, if any, was found, and the negative button always opens the video picker.
 */
package com.dorderio.app.fragments.library

import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.core.util.AlertCompat
import com.dorderio.menus.R

/**
 * dorderioInstalled is null when neither app is installed; otherwise it is the app the edit button
 * opens.
 */
internal class BrandKitVideosEventDialog(

    private val dorderioInstalled: App?,
    private val videos: BrandKitVideos,
    private val event: Event

) : (AlertCompat<out AlertDialog>) -> Unit {

    override fun invoke(alertCompat: AlertCompat<out AlertDialog>): Unit = with(alertCompat) {
        // With either editor app installed, the positive button opens it for editing; otherwise it
        // offers to install Dorderio.
        if (dorderioInstalled != null) {
            positiveButton(R.string.edit, BrandKitVideosEventOpenAdd(videos, dorderioInstalled, event))
        } else {
            positiveButton(R.string.get_dorderio_for_free, BrandKitVideosEventUpgrade(videos))
        }

        negativeButton(R.string.add_video, BrandKitVideosEventVideoPicker(videos))
    }
}
