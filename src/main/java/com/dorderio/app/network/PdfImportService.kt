package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.menus.R
import org.json.JSONObject

/** Imports an uploaded PDF ("item": its URL) as an editable design on the server. */
class PdfImportService : NotificationService() {
    override val notificationTitle: String get() = resString(R.string.processing)

    override fun handleIntent(intent: Intent) {
        val url = intent.getStringExtra("item") ?: return dismissNotification(toString(), true)
        showNotification(null, url, notificationTitle, ongoing = true)
        FirestarterK<JSONObject>(this, "pdf/import", JSONObject().put("url", url).toJsonBody(), useLongClient = true) { response ->
            val design = response.result
            if (response.status == 201 && design != null) {
                postNotification(url, resString(R.string.finished), design.optString("name"), null, false)
                Event("cmdPdfImportSuccess", design.optString("encoded_id"), data = design).send(0L)
            } else {
                notifyFailure(intent, url, formatString(R.string.failed_to_download_s, url.substringAfterLast('/')))
                Event("cmdPdfImportFail", url).send(0L)
            }
        }
    }
}
