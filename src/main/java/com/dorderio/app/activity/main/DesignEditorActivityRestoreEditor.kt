/*
 * Shows progress and refreshes the uploading state before the base64 image is applied.
 */
package com.dorderio.app.activity.main

internal object DesignEditorActivityRestoreEditor : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.showProgress()
        activity.updateUploadingState()
    }
}
