package com.dorderio.app.utilities

import android.app.Activity
import org.json.JSONObject

/**
 * Opens the feedback form of [type]; [addInfo] adds its details to the report. A fatal report
 * (a failed purchase) is tagged so support sees it first.
 */
fun Activity.sendFeedback(type: Support, isFatal: Boolean = false, addInfo: ((JSONObject) -> Unit)? = null) {
    showFeedbackFormAppendingData(type = type, append = { joData ->
        if (isFatal) joData.put("fatal", true)
        addInfo?.invoke(joData)
    })
}

/** Opens the support form of [type]; [addInfo] adds details (order, error ...) to the request. */
fun Activity.contactSupport(type: Support = Support.LIVE_BUG, toSupport: Boolean = false, attachData: Boolean = false, addInfo: ((JSONObject) -> Unit)? = null) =
    sendFeedback(type, isFatal = toSupport || attachData, addInfo = addInfo)

/** Opens the support form for a problem named by [reason], with the message the user saw. */
fun Activity.contactSupport(reason: String, message: String? = null) =
    showFeedbackFormAppendingData(append = { joData ->
        joData.put("reason", reason)
        if (message != null) joData.put("message", message)
    })

/**
 * Tells the user something failed and offers contacting support: the dialog shows [message] (or
 * [messageRes] formatted with the support address); Contact runs [then], or opens the support
 * form for [reason] with [throwable]'s trace.
 */
fun Activity.offerSupport(
    reason: String = "android_error", message: String? = null, throwable: Throwable? = null,
    messageRes: Int = com.dorderio.menus.R.string.something_went_wrong_please_contact_s, then: (() -> Unit)? = null
) {
    if (isFinishing) return
    val text = message ?: getString(messageRes, getString(com.dorderio.menus.R.string.support_at_app_com))
    com.dorderio.core.util.alertBuilderWithText(text, null) {
        positiveButton(getString(com.dorderio.menus.R.string.contact_s, Constants.contactName())) {
            then?.invoke() ?: contactSupport(reason, throwable?.stackTraceToString() ?: message)
        }
        negativeButton(android.R.string.cancel)
    }.showSafely(positiveButtonKey = com.dorderio.app.utilities.test.feedback.button.contact.key)
}

fun Activity.offerSupportWithMessage(reason: String, message: String?) = offerSupport(reason, message)
