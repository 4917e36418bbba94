/*
 * Starts a server-side export of an already uploaded PDF and hands the returned file to the
 * download flow. createIntent packs the project, source URL, name, format ordinal, page list and
 * shrink flag. handleIntent reads them back, shows a notification keyed by the source URL, and
 * posts pdf/export on the long client. When the answer holds a non-empty "url", that notification
 * gives way to a download of the exported file.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.base.formatString
import com.dorderio.core.util.putObject
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports an uploaded PDF ("item": its URL) into another format or a selection of its pages on the
 * server, and downloads the result. Intent: argProject, item, name, format (ExportFormat ordinal),
 * PAGES (0-based), shrink.
 */
class PdfExportService : FileDownloadService() {
    companion object {
        fun createIntent(
            context: Context, project: Project, url: String, name: String, format: ExportFormat?, pages: IntArray?, shrink: Boolean = false
        ): Intent = Intent(context, PdfExportService::class.java).apply {
            putExtras(android.os.Bundle().apply { putObject(this, "argProject", project) })
            putExtra("item", url)
            putExtra("name", name)
            // A null format is stored as PDF's ordinal, so a missing choice reads back as PDF.
            putExtra("format", (format ?: ExportFormat.PDF).ordinal)
            putExtra("PAGES", pages)
            putExtra("shrink", shrink)
        }
    }

    override fun handleIntent(intent: Intent) {
        val url = intent.getStringExtra("item") ?: return stopTask(toString(), true)
        val name = intent.getStringExtra("name") ?: url.substringAfterLast('/')
        // Shrink only counts for PDF: format PDF with shrink true is sent as SMALL_PDF, while
        // shrink with any other format is ignored.
        val format = ExportFormat.values()[intent.getIntExtra("format", 0)].let {
            if (it == ExportFormat.PDF && intent.getBooleanExtra("shrink", false)) ExportFormat.SMALL_PDF else it
        }
        showNotification(url, name)
        // Without a PAGES extra the "pages" array is sent empty.
        val body = JSONObject().put("url", url).put("format", format.key)
            .put("pages", JSONArray().apply { intent.getIntArrayExtra("PAGES")?.forEach { put(it) } })
        FirestarterK<JSONObject>(this, "pdf/export", body.toJsonBody(), useLongClient = true) { response ->
            val exported = response.result?.optString("url")?.takeIf(String::isNotEmpty)
            if (exported == null) notifyFailed(intent, url, formatString(R.string.failed_to_download_s, name))
            else {
                dismissNotification(url)
                notifyDownloading(intent, exported, format.fileNameFor(name), goTo = url, notificationText = getNotificationText())
            }
        }
    }
}
