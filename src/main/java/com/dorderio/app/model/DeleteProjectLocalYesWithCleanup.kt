/*
 * Handles confirmation of a local delete. Raw-PDF projects are removed from the activity's cache,
 * DownloadProjectService.abortAllowed is cleared, and the download and export notifications for
 * the share URL are cancelled. For each service, the cancellation goes to the service itself when
 * NotificationService lists it as running, and to the notification manager otherwise. Non-PDF
 * projects are instead passed to project.deleteFromServer.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.shortenUrl
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.launchService
import com.dorderio.core.util.ActivityLauncher as Intents
import org.jetbrains.anko.notificationManager

class DeleteProjectLocalYesWithCleanup(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // Only raw-PDF projects take the cleanup path; no server call is made for them here.
        if (project.isRawPdf) {
            val shareUrl = project.shareUrl

            shareUrl.shortenUrl()

            activity.deleteFromCache(project)

            DownloadProjectService.abortAllowed = false

            // Cancel the download/export notifications properly, whether or not the download/export is still running
            val downloadNotificationTag = NotificationService.notificationTag(shareUrl)

            // A running service receives the tag as an intent extra under the internal
            // CANCEL_NOTIFICATION key; running state is checked by the service's class name.
            if (NotificationService.runningServices.contains(DownloadProjectService::class.java.name))
                activity.launchService(
                        Intents.create(
                                activity,
                                DownloadProjectService::class.java,
                                arrayOf<Pair<String, Any?>>("NotificationService:Internal:CANCEL_NOTIFICATION" to downloadNotificationTag)
                        )
                )
            else
                activity.notificationManager.cancel(downloadNotificationTag)

            // The same tag-and-route pattern applies to the export service, with the tag built
            // again from project.shareUrl.
            val exportNotificationTag = NotificationService.notificationTag(project.shareUrl)

            if (NotificationService.runningServices.contains(PdfExportService::class.java.name))
                activity.launchService(
                        Intents.create(
                                activity,
                                PdfExportService::class.java,
                                arrayOf<Pair<String, Any?>>("NotificationService:Internal:CANCEL_NOTIFICATION" to exportNotificationTag)
                        )
                )
            else
                activity.notificationManager.cancel(exportNotificationTag)

        } else
            project.deleteFromServer(activity)
    }
}
