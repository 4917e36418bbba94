/*
 * Adds a contact button to the failure notification built for a PingDownloadCallback, as a
 * function the service applies to the NotificationCompat builder. The button appears only for a
 * retried request while the network is available, the same condition under which the caller picks
 * the CONTACT action.
 */
package com.dorderio.app.network

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.menus.R

import config.AppConfig

import com.dorderio.core.base.formatString as formatStringRes

import com.dorderio.core.util.createIntent

import java.util.UUID

class PingDownloadNotificationCallback(
    val outer: PingDownloadCallback,
    val service: DownloadProjectService,
    val isNetworkAvailable: Boolean
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        if (outer.fromRetry && isNetworkAvailable) {
            builder.addAction(
                R.drawable.ic_send_24dp,
                formatStringRes(R.string.contact_s, AppConfig.current.brandName()),
                PendingIntent.getActivity(
                    service,
                    NotificationService.requestCodeFor(UUID.randomUUID().toString()),
                    createIntent(
                        service,
                        RedirectActivity::class.java,
                        "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                        "item" to "download_timeout"
                    ),
                    pendingIntentFlags()
                )
            )
        }
    }
}
