package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R
import org.json.JSONObject

/*
 * Contact support from any screen: the feedback form (showFeedbackFormAppendingData), which
 * creates a ticket on the server with what the screen appends.
 */

/** Opens the feedback form of [type]; [append] adds the screen's data to the ticket. */
fun Activity.contactSupport(
    type: Support = Support.LIVE_BUG,
    toSupport: Boolean = false,
    attachData: Boolean = false,
    append: ((JSONObject) -> Unit)? = null
) = showFeedbackFormAppendingData(type, append = append)

/** Opens the feedback form for [reason]; [message] (what the user was told) goes with the ticket. */
fun Activity.contactSupport(reason: String, message: String? = null) =
    showFeedbackFormAppendingData(append = { data ->
        data.put("reason", reason)
        if (message != null) data.put("message", message)
    })

/**
 * Tells the user something went wrong ([message], or [messageRes] formatted with the support
 * address) and offers to contact support: [then] if given, else the feedback form for [reason]
 * (with [throwable]'s trace).
 */
fun Activity.offerSupport(
    reason: String? = null,
    message: String? = null,
    messageRes: Int? = null,
    throwable: Throwable? = null,
    then: (() -> Unit)? = null
) {
    val support = getString(R.string.support_at_app_com)
    val text = message ?: getString(messageRes ?: R.string.something_went_wrong_please_contact_s, support)
    alertCompat(text) {
        positiveButton(android.R.string.ok) {
            then?.invoke() ?: showFeedbackFormAppendingData(append = { data ->
                data.put("reason", reason ?: "android_error")
                if (throwable != null) data.put("error", throwable.stackTraceToString())
            })
        }
        negativeButton(android.R.string.cancel)
    }.show()
}
