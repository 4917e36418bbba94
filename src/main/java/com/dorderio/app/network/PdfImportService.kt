package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Event
import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.gson
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.menus.R
import org.json.JSONObject

/** Imports an uploaded PDF ("item": its URL) as an editable design on the server, under the name it was picked with. */
class PdfImportService : NotificationService() {
    override val notificationTitle: String get() = resString(R.string.processing)

    override fun handleIntent(intent: Intent) {
        val url = intent.getStringExtra("item") ?: return dismissNotification(toString(), true)
        showNotification(null, url, notificationTitle, ongoing = true)
        storeStatus(ProcessingStatus(path = url))
        // With the name, the font replacements and the fonts choice the user made (stored per URL by the import and the fonts screen):
        // was_swapped asks the server to replace the unsafe fonts.
        val prefs = com.dorderio.core.base.prefs()
        val body = JSONObject().put("url", url).put("name", prefs.getString("prefsKeyNameForUrl_$url", null))
            .put("fonts", JSONObject(prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", null) ?: "{}"))
            .put("was_swapped", prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)).put("real_fonts", prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url", true))
        FirestarterK<JSONObject>(this, "pdf/import", body.toJsonBody(), useLongClient = true) { response ->
            val design = response.result
            storeStatus(ProcessingStatus(path = url, projectId = design?.optString("encoded_id"),
                state = if (response.status == 201 && design != null) ProcessingStatus.STATE_DONE else ProcessingStatus.STATE_FAILED))
            if (response.status == 201 && design != null) {
                postNotification(url, resString(R.string.finished), design.optString("name"), null, false)
                Event("cmdPdfImportSuccess", design.optString("encoded_id"), data = design).send(0L)
            } else {
                notifyFailure(intent, url, formatString(R.string.failed_to_download_s, url.substringAfterLast('/')))
                Event("cmdPdfImportFail", url).send(0L)
            }
        }
    }

    /** The import's state, which the tools screen polls (prefsKeyPdfImportStatus) to tell the user when it ends. */
    private fun storeStatus(status: ProcessingStatus) = userPrefs.edit().putString("prefsKeyPdfImportStatus", gson.toJson(status)).apply()
}
