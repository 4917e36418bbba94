/*
 * Reacts to the result of a download ping for one project export request, as a function the
 * DownloadProjectService calls with itself, a success flag and network availability. On success it
 * may apply restricted-download handling, then routes the request: DOC and shrunk or split PDF
 * requests go to format-specific downloads, Wattpad shares go through a lock and shared share
 * state on the service companion, and the rest start a plain download. On failure it posts a retry
 * notification whose builder is adjusted by PingDownloadNotificationCallback, which reads this
 * object's fromRetry flag.
 */
package com.dorderio.app.network

import android.content.Intent

import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.handleRestrictedDownload
import com.dorderio.app.utilities.shareToApp
import com.dorderio.menus.R

import entities.NotificationProgress
import models.PrintOrder

import com.dorderio.core.base.formatString as formatStringRes
import com.dorderio.core.base.isFlagSet as readFlag
import com.dorderio.core.base.resString as stringRes
import com.dorderio.app.utilities.userPrefs

class PingDownloadCallback(
    val restrictedDownload: Boolean,
    val zip: Boolean,
    val format: Format,
    val project: Project,
    val url: String,
    val name: String,
    val pages: IntArray?,
    val requestId: String,
    val shrink: Boolean,
    val split: Boolean,
    val retryIntent: Intent,
    val shareToPackage: String?,
    val printOrder: PrintOrder?,
    val fromRetry: Boolean
) : (DownloadProjectService, Boolean, Boolean) -> Unit {
    override fun invoke(service: DownloadProjectService, success: Boolean, isNetworkAvailable: Boolean) {
        if (success) {
            if (restrictedDownload) {
                val prefs = userPrefs()
                // The restricted handling is skipped when the prefsKeyFreePdfDownloads flag is
                // set; either way the download continues below.
                if (!prefs.readFlag("prefsKeyFreePdfDownloads"))
                    service.handleRestrictedDownload()
            }

            when {
                // Branches are tested in order, so a PDF request with both shrink and split set
                // takes the shrunk route, which receives split as an argument; any zip request
                // falls through to the else branch.
                !zip && format == Format.DOC ->
                    service.downloadInFormat(project, url, name, ExportFormat.DOC, pages, requestId)

                !zip && format == Format.PDF && shrink ->
                    service.downloadShrunk(project, url, name, ExportFormat.SMALL_PDF, pages, requestId, split)

                !zip && format == Format.PDF && split ->
                    service.downloadInFormat(project, url, name, ExportFormat.PDF, pages, requestId)

                else -> {
                    // Local vals take precedence over any same-named members of the service
                    // receiver inside run, so these request values are the ones used below.
                    val retryIntent = retryIntent
                    val url = url
                    val name = name
                    val shareTo = shareToPackage
                    val requestId = requestId

                    service.run {
                        if (shareTo == App.WATTPAD.packageName || shareTo == App.WATTPAD_BETA.packageName) {
                            // Share to Wattpad, or queue the url if this request is already being shared
                            synchronized(DownloadProjectService.shareLock) {
                                // A share already active for this request id or url gets the url
                                // queued; when a different share is active, this request is
                                // neither shared nor queued.
                                if (DownloadProjectService.activeShare == requestId || DownloadProjectService.activeShare == url)
                                    DownloadProjectService.queuedShareUrl = url
                                else if (DownloadProjectService.activeShare == null) {
                                    // Show a progress notification at 0%
                                    progressNotificationId?.let {
                                        notifyProgress(
                                            it,
                                            NotificationProgress(
                                                it,
                                                url,
                                                0,
                                                100,
                                                false,
                                                false,
                                                "${stringRes(R.string.processing)}\n$name"
                                            )
                                        )
                                    }
                                    shareToApp(
                                        if (shareTo == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA,
                                        url
                                    )
                                }

                                // Runs inside the lock on every Wattpad path, including when
                                // nothing was shared.
                                finishRequest(requestId, true)
                            }
                        } else {
                            startDownload(
                                retryIntent,
                                url,
                                name,
                                requestId,
                                when {
                                    // 9 items give no extra line; 10 or more append the long-wait
                                    // notice to the sharing or downloading text.
                                    isSharing -> "${stringRes(R.string.preparing_file)} ${stringRes(R.string.a_sharing_window_will_appear_soon)}"
                                    else -> "${stringRes(R.string.downloading_file)} ${stringRes(R.string.check_your_notifications_for_requested_download)}"
                                } + if (itemCount < 10) "" else "\n${stringRes(R.string.this_may_take_a_while)}"
                            )
                        }
                    }
                }
            }

            service.dismissNotification(url)
        } else {
            // The connection hint is added only when offline, and CONTACT is requested only for a
            // retried request while online.
            service.notifyFailure(
                retryIntent,
                url,
                "${formatStringRes(R.string.failed_to_download_s, name)}${if (isNetworkAvailable) "" else "\n${stringRes(R.string.please_check_your_internet_connection_and_try_again)}"}",
                action = if (fromRetry && isNetworkAvailable) FileAction.CONTACT else null,
                modifyBuilder = PingDownloadNotificationCallback(this, service, isNetworkAvailable)
            )
        }
    }
}
