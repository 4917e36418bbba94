/*
 * Handles a failed save. It clears the progress builder, logs the error and removes the failed
 * entry from the head of activity.savedState. It then posts a warning notification whose tap and
 * action both open RedirectActivity at the report-issue target. Finally it reports the failure to
 * FileNotificationService and starts the next queued entry. If no project is loaded, the entry is
 * still removed but nothing is posted.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import config.AppStrings
import com.dorderio.app.RedirectActivity
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.menus.R
import com.dorderio.core.util.ActivityLauncher
import com.dorderio.core.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.core.base.formatString as formattedString
import com.dorderio.core.base.omitsNotificationTitle
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.resString as resourceString
import org.jetbrains.anko.notificationManager

class SaveErrorHandler(val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(ack: JSONObject?, ja: JSONArray?, error: String?) {
        // Cleared first so later progress messages become no-ops in SaveProgressHandler instead of
        // reviving the progress notification.
        activity.progressNotificationBuilder = null

        // Logs the ack JSON when present, otherwise the error string.
        Logger.error(Exception(ack?.toString() ?: error))

        // poll removes the failed head entry, so the peek at the end sees the next one.
        activity.savedState.poll()?.let { saved ->
            activity.project?.let { project ->
                val notificationId = NotificationService.getNotificationId(saved.toString())
                val channelId = "2.info"
                // For example, title "Poster" with ext "pdf" gives "Poster.pdf".
                val fileName = project.title + "." + saved.type.ext
                activity.notificationManager.run {
                    // On Android 8 and later, the channel must exist before notify is called.
                    activity.ensureNotificationChannel(channelId, resourceString(R.string.system))

                    notify(
                        notificationId,
                        NotificationCompat.Builder(activity, channelId).apply {
                            setSmallIcon(android.R.drawable.stat_sys_warning)

                            setColor(primaryColor(activity))

                            setAutoCancel(true)
                            setOngoing(false)

                            setContentText(
                                formattedString(
                                    R.string.failed_to_download_s,
                                    fileName
                                )
                            )

                            if (!omitsNotificationTitle())
                                setContentTitle(AppStrings.instance.appName())

                            // The request code is the notification id, so different entries get
                            // distinct PendingIntents. The "item" extra for ext "pdf" is
                            // "pdf_save_error".
                            PendingIntent.getActivity(
                                activity, notificationId,
                                ActivityLauncher.createIntent(
                                    activity,
                                    RedirectActivity::class.java,
                                    arrayOf(
                                        "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                        "item" to (saved.type.ext + "_save_error")
                                    )
                                ),
                                pendingIntentFlags()
                            ).let {
                                // The same PendingIntent serves both tapping the notification and
                                // the contact-support action.
                                setContentIntent(it)
                                addAction(
                                    R.drawable.ic_send_24dp,
                                    formattedString(
                                        R.string.contact_s,
                                        AppStrings.instance.supportName()
                                    ),
                                    it
                                )
                            }
                        }.build()
                    )
                }

                FileNotificationService.onDownloadFailed(project.shareUrl, fileName, saved.toString())

                // The next entry is only peeked, so it stays at the head, where
                // SaveProgressHandler and a later error read it.
                activity.savedState.peek()?.let(activity::startDownload)
            }
        }
    }
}
