/*
 * Merges uploaded PDFs on the server through pdf/merge and downloads the single result. The first
 * URL keys the notification from start to failure.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.base.formatString
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject

/** Merges uploaded PDFs ("items": their URLs, in order) into one on the server and downloads it. */
class PdfMergeService : FileDownloadService() {
    override fun handleIntent(intent: Intent) {
        val urls = intent.getStringArrayExtra("items")?.toList().orEmpty()
        // Fewer than two URLs, a missing extra included, ends the task before any request is made.
        if (urls.size < 2) return stopTask(toString(), true)
        val name = intent.getStringExtra("name") ?: "merged.pdf"
        showNotification(urls.first(), name)
        FirestarterK<JSONObject>(this, "pdf/merge", JSONObject().put("urls", JSONArray(urls)).toJsonBody(), useLongClient = true) { response ->
            dismissNotification(urls.first())
            // An absent or empty "url" in the answer counts as a failure.
            val merged = response.result?.optString("url")?.takeIf(String::isNotEmpty)
            if (merged == null) notifyFailed(intent, urls.first(), formatString(R.string.failed_to_download_s, name))
            else notifyDownloading(intent, merged, name, notificationText = getNotificationText())
        }
    }
}
