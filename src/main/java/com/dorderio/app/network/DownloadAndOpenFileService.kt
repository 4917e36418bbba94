/*
 * Downloads a file named by the intent's URL and reports progress through notifications.
 * handleIntent reads the URL, shows an indeterminate notification, then checks the URL with
 * pingUrl on serviceScope. On failure it reports the failed download; otherwise it saves
 * share-after-download settings for that URL, switches the notification to downloading and calls
 * showPing.
 */
package com.dorderio.app.network

import android.content.Intent

import com.dorderio.core.base.formatString as getStringFormat
import com.dorderio.core.base.resString
import com.dorderio.core.base.set as setPref

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.utilities.prefs
import com.dorderio.menus.R

import com.dorderio.core.util.Logger

import sharing.ShareAfterDownloadSettings as Options

/**
 * @param !argUrlString
 */
class DownloadAndOpenFileService : FileDownloadService() {
    override fun getNotificationText() = resString(R.string.check_your_notifications_for_requested_download)

    override fun handleIntent(intent: Intent) {
        val urlString = intent.getStringExtra("argUrlString")
        // With no URL extra, the error is logged and the task is stopped under this service's
        // toString value.
        if (urlString == null) {
            Logger.logException(Exception("No URL set for download"))
            stopTask(toString(), true)
            return
        }

        // The file name is the text after the last slash, so ".../docs/report.pdf" gives
        // "report.pdf".
        val fileName = urlString.substringAfterLast('/')
        showNotification(urlString, fileName, indeterminate = true, openWhenDone = true)
        pingUrl(urlString, this, scope = serviceScope) { success ->
            if (!success) {
                notifyFailed(intent, urlString, getStringFormat(R.string.failed_to_download_s, fileName))
                return@pingUrl
            }

            // The key appends the full URL to a fixed prefix, so each URL gets its own stored
            // settings.
            prefs.setPref(
                "prefsKeyShareAfterDownload_" + urlString,
                Options(
                    Project.createFromUrlWithDefaults(urlString, fileName),
                    null,
                    null,
                    Format.JPG,
                    false,
                    false
                )
            )
            notifyDownloading(
                intent,
                urlString,
                fileName,
                goTo = urlString,
                notificationText = resString(R.string.downloading_file) + " " + resString(R.string.check_your_notifications_for_requested_download)
            )

            showPing(urlString)
        }
    }
}
