/*
 * Work for an Anko async context that resizes the photo into a base64 thumbnail file, reads it as
 * base64, deletes the file and posts Base64ImageUpdate to the UI thread. If no file comes out, it
 * posts a missing-file toast instead. Nothing runs if the activity has already been collected.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.mediaKey
import com.dorderio.app.utilities.readBase64
import com.dorderio.core.util.Logger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UpdateRelevantImageWithPhotoTask(
    val photo: Media,
    private val base64UploadId: String?,
    val setImage: DesignEditorActivitySetImage,
    val flow: MediaPickingFlow?
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            ac.weakRef.get()?.let { activity ->
                val file = EditorUploader.resizePhoto(
                    activity,
                    photo,
                    EditorUploader.PhotoResizingLogic.Base64Thumb,
                    "transient${photo.mediaKey}"
                )
                if (file != null && file.exists()) {
                    // The upload id is recorded before progress is shown, so that a later failure
                    // can remove it and hide progress again.
                    ac.weakRef.get()?.base64UploadIds?.add(base64UploadId)

                    ac.uiThread(DesignEditorActivityRestoreEditor)

                    val base64 = file.readBase64()

                    file.delete()

                    ac.uiThread(Base64ImageUpdate(this, base64))
                } else
                    ac.uiThread(DesignEditorActivityShowMissingFileToast)
            }
        } catch (t: Throwable) {
            Logger.reportException(Exception("update image with photo failed", t))

            val activity = ac.weakRef.get()
            // removed is true only when the activity still exists and the id was actually present
            // in base64UploadIds.
            ac.uiThread(
                ImageUpdateFailure(
                    activity != null && activity.base64UploadIds?.remove(base64UploadId) == true,
                    t
                )
            )
        }
    }
}
