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
