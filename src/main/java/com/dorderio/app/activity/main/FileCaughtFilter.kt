/*
 * Starts a download for a file URL the editor reports. A null params does nothing. When
 * downloadElement returns an id, a local notification is prepared and the download is watched.
 * Otherwise FileNotificationService downloads the file itself.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.utilities.downloadElement
import com.dorderio.core.util.logDebug
import org.json.JSONArray
import org.json.JSONObject

class FileCaughtFilter(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        params?.apply {
            val url = getString("url")
            // The name is the text after the last slash, so "a/b/menu.pdf" gives "menu.pdf"; a URL
            // with no slash stays whole.
            val name = url.substringAfterLast('/')

            logDebug("Editor: File caught in catch file: ", url)

            val downloadId = activity.downloadElement(url, null)

            if (downloadId != null) {
                FileNotificationService.prepareLocalFileNotification(url, name)
                activity.watchDownload(downloadId, url, name)
            } else {
                FileNotificationService.downloadFile(url, name, url)
            }
        }
    }
}
