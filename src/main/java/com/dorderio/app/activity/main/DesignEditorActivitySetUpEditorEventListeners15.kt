/*
 * Logs a printing error from the editor and shows an error-colored toast; when canRetrySave
 * allows, the toast has a retry action and the tap-to-try-again wording, otherwise the
 * try-again-soon wording and no action label.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.colorOf as color
import com.dorderio.core.base.resString as string

import com.dorderio.menus.R

import com.dorderio.core.util.Logger

import n.resolve

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports a printing error and offers a retry when possible.
 */
class DesignEditorActivitySetUpEditorEventListeners15(val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        Logger.info("editor.printing.error: $p1")
        val canRetry = activity.canRetrySave()
        activity.toast(resolve(if (canRetry) R.string.tap_to_try_again else R.string.please_try_again_soon,
                StringBuilder().append(string(R.string.terrible_failure)).append('\n')),
                color = activity.color(R.color.error),
                action = if (canRetry) string(R.string.retry) else null) {
            // The toast's handler asks the activity to save again with the PRINT action.
            activity.saveAction(DesignEditorActivity.ActionOnSave.PRINT)
        }
    }
}
