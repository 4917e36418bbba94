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

    companion object {
        /** A copy of [photo]'s file sized for [logic] (a JPEG of at most 512 px for a thumb) in the cache, named [name]; null without a file. */
        fun resizePhoto(context: android.content.Context, photo: Media, logic: PhotoResizingLogic, name: String): File? {
            val source = photo.path?.let { File(it) }?.takeIf { it.exists() } ?: return null
            val target = File(context.cacheDir, name.replace('/', '_'))
            if (logic == PhotoResizingLogic.Original) return source.copyTo(target, true)
            val bitmap = android.graphics.BitmapFactory.decodeFile(source.path) ?: return source.copyTo(target, true)
            val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height, 1))
            val thumb = android.graphics.Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
            target.outputStream().use { thumb.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
            return target
        }
    }

    fun start() = media.forEach { m ->
        val file = if (resizing == PhotoResizingLogic.Original) m.path?.let { File(it) }?.takeIf { it.exists() }
                   else resizePhoto(activity, m, resizing, "upload_${m.path}")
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
