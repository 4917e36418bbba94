package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The stored state of a PDF import or conversion the user started: the file ([path]), the project
 * it made ([projectId], [url]) and its [state] ("processing", "done" or "failed"). It has updates
 * while it runs and until the user was told of the result ([notified]).
 */
class ProcessingStatus(
    @SerializedName("path") var path: String? = null,
    @SerializedName("project_id") var projectId: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("state") var state: String = STATE_PROCESSING,
    @SerializedName("notified") var notified: Boolean = false,
    @SerializedName("notification_id") var notificationId: String? = null
) {
    fun hasUpdates(): Boolean = state == STATE_PROCESSING || !notified

    companion object {
        const val STATE_PROCESSING = "processing"
        const val STATE_DONE = "done"
        const val STATE_FAILED = "failed"
    }
}
