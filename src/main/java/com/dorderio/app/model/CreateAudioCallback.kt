/*
 * Turns a local path or URL into a part for the async callback. A URL is first downloaded into the
 * cache and its local copy is used. The callback is called once, with either a part or an error,
 * and never throws.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.httpClient
import com.dorderio.dynamic.VideoAssemblyService
import java.io.File
import okhttp3.Request
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.isUrl

class CreateAudioCallback(
    val uri: String,
    val callback: (AnkoAsyncContext<Context>, VideoPart?, Throwable?) -> Unit
) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<Context>) {
        val downloader = if (uri.isUrl) httpClient.newCall(Request.Builder().url(uri).build()) else null

        // Remote media is downloaded into the cache first
        val path = if (downloader != null) {
            try {
                val cacheFile = File(cacheDir, uri.substringBeforeLast('/')
                    .replace(File.separatorChar, '_')
                    .replace(File.pathSeparatorChar, '_')).apply { mkdirs() }
                val file = File(cacheFile, uri.substringAfterLast('/')
                    .replace(File.separatorChar, '_')
                    .replace(File.pathSeparatorChar, '_'))

                // The response body is forced non-null; a missing body throws and is reported
                // through the catch below.
                downloader.execute().body!!.byteStream().use { source ->
                    file.outputStream().use { target ->
                        source.copyTo(target)
                    }
                }

                file.path
            } catch (e: Throwable) {
                // A call cancelled from outside ends here with a null error, so cancelling reports
                // neither part nor error.
                callback(ctx, null, if (downloader.isCanceled()) null else e)
                return
            }
        } else
            uri

        try {
            // Errors from probing the file reach the callback here and are not rethrown.
            callback(ctx, VideoAssemblyService.getVideoOrAudioPartFromPath(path), null)
        } catch (e: Throwable) {
            callback(ctx, null, e)
        }
    }
}
