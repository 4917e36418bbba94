/*
 * On the UI thread, shows the error, first hiding progress and refreshing upload state if its
 * upload id was removed.
 */
package com.dorderio.app.activity.main

internal class ImageUpdateFailure(private val removed: Boolean, private val t: Throwable) :
    (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        if (removed) {
            activity.hideProgress()
            activity.updateUploadingState()
        }

        activity.showError(t)
    }
}
