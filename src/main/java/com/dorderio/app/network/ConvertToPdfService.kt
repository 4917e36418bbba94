/*
 * Turns a picked file into a PDF in three asynchronous steps: the content is copied into the
 * cache, uploadFileToS3 sends it to the "convert" folder, and a "pdf/convert" request on the
 * long-timeout client returns the URL of the PDF, which notifyDownloading then fetches. The
 * "preparing" notification is keyed by the source URI and is dismissed once the server answers;
 * the download then shows under the PDF's URL. Every failure shows the same "failed to download"
 * text naming the file.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.ConvertAction
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.core.base.formatString
import com.dorderio.menus.R
import org.json.JSONObject
import java.io.File

/**
 * Converts a document or image (intent data) into a PDF: the file is uploaded, converted on the
 * server, and the PDF downloaded. "index" is the [Format] ordinal of the source.
 */
class ConvertToPdfService : FileDownloadService() {
    enum class Format : ConvertAction { DOC, XLS, PPT, IMAGE, TEXT }

    override fun handleIntent(intent: Intent) {
        val uri = intent.data ?: return stopTask(toString(), true)
        // When "index" is absent (default -1) or out of range, getOrNull gives null, which ends
        // the task.
        val format = Format.values().getOrNull(intent.getIntExtra("index", -1)) ?: return stopTask(uri.toString(), true)
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "document"
        showNotification(uri.toString(), name)

        val file = try {
            // The copy in the cache takes the file's name, so a second conversion of a file with
            // the same name overwrites it.
            File(cacheDir, name).also { f -> contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } } }
        } catch (t: Throwable) {
            return notifyFailed(intent, uri.toString(), formatString(R.string.failed_to_download_s, name))
        }
        uploadFileToS3(file, "convert") { state, url, _, _ ->
            if (state != FileUpload.COMPLETED) return@uploadFileToS3 notifyFailed(intent, uri.toString(), formatString(R.string.failed_to_download_s, name))
            // The server gets the format as the lowercased enum name, so IMAGE is sent as "image";
            // the folder defaults to 0.
            val body = JSONObject().put("url", url).put("format", format.name.lowercase()).put("folder", intent.getLongExtra("argFolderId", 0L))
            FirestarterK<JSONObject>(this, "pdf/convert", body.toJsonBody(), useLongClient = true) { response ->
                dismissNotification(uri.toString())
                val pdf = response.result?.optString("url")?.takeIf(String::isNotEmpty)
                // A missing or empty URL counts as a failure. The PDF keeps the source's base
                // name: "report.docx" becomes "report.pdf", and a name without a dot such as
                // "document" becomes "document.pdf".
                if (pdf == null) notifyFailed(intent, uri.toString(), formatString(R.string.failed_to_download_s, name))
                else notifyDownloading(intent, pdf, name.substringBeforeLast('.') + ".pdf", notificationText = getNotificationText())
            }
        }
    }
}
