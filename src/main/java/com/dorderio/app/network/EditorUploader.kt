package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.uploadFileToS3
import java.io.File

/**
 * Uploads picked media files (S3, see uploadFileToS3) for the flow that picked them. Progress goes to the
 * event bus as cmdPhotoUploadProgressUpdate (0-100), the result as cmdPhotoUploaded with the media's new
 * url, or cmdPhotoUploadCancelled; each event carries [data] (e.g. the BrandKitContext) and [flow].
 */
class EditorUploader(
    private val activity: Activity,
    private val media: List<Media>,
    private val resizing: PhotoResizingLogic,
    private val target: Any?,
    private val flow: MediaPickingFlow,
    private val data: Any?
) {
    /** How a photo is sized before upload: [Original] sends the file as picked. */
    enum class PhotoResizingLogic { Original, Base64Thumb }

    fun start() = media.forEach { m ->
        val file = m.path?.let { File(it) }?.takeIf { it.exists() }
        if (file == null) Event("cmdPhotoUploadCancelled", data = data, media = m, flow = flow).send(0L)
        else Thread {
            activity.uploadFileToS3(file, "images", confirmedExtension = m.confirmedExtension, progress = { p ->
                Event("cmdPhotoUploadProgressUpdate", number = (p * 100).toInt(), data = data, flow = flow).send(0L)
                !activity.isFinishing
            }) { state, url, _, _ ->
                if (state == FileUpload.COMPLETED) m.url = url
                Event(if (state == FileUpload.COMPLETED) "cmdPhotoUploaded" else "cmdPhotoUploadCancelled", data = data, media = m, flow = flow).send(0L)
            }
        }.start()
    }
}
