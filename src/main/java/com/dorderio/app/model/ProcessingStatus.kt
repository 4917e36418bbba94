package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The stored state of the PDF imports or conversions the user started: per project id its state
 * ("processing", "parsed"/"done" or "failed") and whether the user was told of the result yet.
 */
class ProcessingStatus(
    @SerializedName("states") val states: MutableMap<String, String> = linkedMapOf(),
    @SerializedName("notified") val notified: MutableSet<String> = linkedSetOf(),
    @SerializedName("notification_id") var notificationId: String? = null
) {
    /** Some job is still running, or finished without the user being told */
    fun hasUpdates(): Boolean = states.any { (id, state) -> state == STATE_PROCESSING || id !in notified }

    companion object {
        const val STATE_PROCESSING = "processing"
    }
}
