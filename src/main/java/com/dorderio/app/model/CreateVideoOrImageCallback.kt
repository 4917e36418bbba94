/*
 * Builds a part from a local path or URL on a background thread, reporting the outcome once
 * through the callback. A URL is downloaded into the cache, and the download Call is handed to
 * onHeavyProcessing on the UI thread. The path is first probed as video or audio. If that fails,
 * an image falls back to a still part with a fixed duration, and a GIF is checked for readable
 * streams.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.normalizeExtension
import com.dorderio.dynamic.VideoAssemblyService
import config.AppStrings
import java.io.File
import java.io.FileNotFoundException
import com.dorderio.core.util.Logger
import okhttp3.Request
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.isUrl

class CreateVideoOrImageCallback(
    val fromGif: Boolean,
    val image: Boolean,
    val uri: String,
    val onHeavyProcessing: ((okhttp3.Call?) -> Unit)?,
    val callback: (AnkoAsyncContext<Context>, VideoPart?, Throwable?) -> Unit
) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<Context>) {
        // A source counts as a GIF when flagged by fromGif, or when it is not an image and its
        // extension maps to a GIF mime type.
        val origIsGif =
            fromGif ||
                    !image && AppStrings.mimeTypesByExtension[normalizeExtension(File(uri).extension)] in AppStrings.gifMimeTypes

        // Tracks whether path now points to a cached copy, not to the URI itself.
        var downloaded = false
        var path = uri
        val downloader = if (uri.isUrl) httpClient.newCall(Request.Builder().url(uri).build()) else null

        // Remote media is downloaded into the cache first
        if (downloader != null) {
            try {
                val cacheFile = File(
                    cacheDir, uri.substringBeforeLast('/')
                        .replace(File.separatorChar, '_')
                        .replace(File.pathSeparatorChar, '_')
                ).apply { mkdirs() }

                val file = File(
                    cacheFile, uri.substringAfterLast('/')
                        .replace(File.separatorChar, '_')
                        .replace(File.pathSeparatorChar, '_')
                )

                // The receiver gets the Call before execute(), so it can cancel the download; the
                // catch then reports a null error.
                ctx.uiThread(PathHeavyProcessing(this, downloader))

                downloader.execute().body!!.byteStream().use { source ->
                    file.outputStream().use { target ->
                        source.copyTo(target)
                    }
                }

                downloaded = true
                path = file.path
            } catch (e: Throwable) {
                // A cancelled download yields neither part nor error, and the method returns
                // before any probing.
                callback(ctx, null, if (downloader.isCanceled()) null else e)
                return
            }
        }

        try {
            val part = VideoAssemblyService.getVideoOrAudioPartFromPath(path)
            // The part keeps the remote URI as its source while its path points to the cached
            // file.
            if (downloaded) part.source = uri
            // The callback runs inside the try, so an exception it throws is handled by the catch
            // below like a probe failure.
            return callback(ctx, part, null)
        } catch (e: Throwable) {
            var e1: Throwable? = e
            // && binds tighter than ||. A non-GIF image always takes the fallback. A GIF takes it
            // after a download or for any error other than FileNotFoundException. Anything else
            // reports the original error.
            if (image && !fromGif || origIsGif && (downloader != null || e1 !is FileNotFoundException)) {
                // Only one branch can hold: image && !fromGif makes origIsGif false. So a GIF only
                // probes streams, and an image keeps path with the original error.
                val mediaPath = if (origIsGif) {
                    try {
                        ctx.uiThread(MediaPathHeavyProcessing(this))
                        VideoAssemblyService.getStreamInfosFromPath(path)
                        // A readable stream clears the error, so the GIF case below reaches the
                        // callback with neither part nor error.
                        e1 = null
                    } catch (e2: Throwable) {
                        e1 = e2
                    }
                    null
                } else
                    path

                // The probe error is logged only as a warning here, since the image fallback can
                // still succeed.
                if (image && !fromGif) try {
                    if (e1 != null)
                        Logger.warn("Failed to retrieve stream information of image file $mediaPath", e1)

                    val vp = VideoPart(VideoPart.Type.IMAGE)

                    val exif = ExifInterface(path)
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    if (orientation == ExifInterface.ORIENTATION_NORMAL) { // Just use the original file
                        val options = BitmapFactory.Options()
                        // A bounds-only decode fills outWidth and outHeight without loading the
                        // pixels.
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(path, options)
                        vp.path = path
                        vp.width = options.outWidth
                        vp.height = options.outHeight
                    } else { // Decode and save a copy
                        val bitmap = File(path).loadBitmap().get()
                        val f: File

                        // A downloaded image is overwritten in its cache file. A local one is
                        // written to a cache file named after the URI, which leaves the user's
                        // file untouched.
                        if (downloaded) {
                            vp.source = uri
                            f = File(path)
                        } else {
                            vp.source = path
                            val cacheFile = File(
                                cacheDir, uri.substringBeforeLast('/')
                                    .replace(File.separatorChar, '_')
                                    .replace(File.pathSeparatorChar, '_')
                            ).apply { mkdirs() }
                            f = File(
                                cacheFile, uri.substringAfterLast('/')
                                    .replace(File.separatorChar, '_')
                                    .replace(File.pathSeparatorChar, '_')
                            )
                        }

                        // Only a .jpg or .jpeg path, in any case, is written as JPEG. "a.JPEG"
                        // gives JPEG, and "a.webp" gives PNG, both at quality 100.
                        val png = !path.endsWith(".jpg", ignoreCase = true) && !path.endsWith(".jpeg", ignoreCase = true)
                        f.outputStream().use { target ->
                            bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, target)
                        }
                        vp.path = f.path
                        vp.width = bitmap.width
                        vp.height = bitmap.height

                        // Width and height are read above, before the bitmap is recycled.
                        bitmap.recycle()
                    }

                    // Every image part gets the same fixed duration of 3000.
                    vp.duration = 3000L

                    callback(ctx, vp, null)
                } catch (e2: Throwable) {
                    // Any failure while building the image part is reported in place of the probe
                    // error.
                    callback(ctx, null, e2)
                } else {
                    callback(ctx, null, e1)
                }
            } else {
                callback(ctx, null, e1)
            }
        }
    }
}
