/*
 * Updates the progress notification for the save at the head of activity.savedState. It reuses
 * that entry's notification id so each update replaces the previous one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.NotificationService
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.notificationManager

class SaveProgressHandler(val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {

    override fun invoke(data: JSONObject?, ja: JSONArray?, message: String?) {
        // A missing message or key yields 0.0, and zero progress is skipped. For example, 0.374
        // becomes 37 of 100.
        val progress = data?.optDouble("progress", 0.0) ?: 0.0
        val saved = activity.savedState.peek()
        if (progress > 0.0 && saved != null) {
            val notificationId = NotificationService.getNotificationId(saved.toString())

            // Does nothing once SaveErrorHandler has cleared the builder.
            activity.progressNotificationBuilder?.setProgress(100, (progress * 100).roundToInt(), false)
            val notificationManager = activity.notificationManager
            activity.progressNotificationBuilder?.build()?.let {
                notificationManager.notify(
                    notificationId,
                    it
                )
            }
        }
    }
}
