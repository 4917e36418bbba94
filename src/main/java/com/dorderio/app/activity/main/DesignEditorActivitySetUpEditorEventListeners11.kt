/*
 * Handles a successful save: marks it successful, records the current network status for
 * comparison on the next failure, dismisses any blocking dialog, restores interaction and shows
 * the save alert unless stopped.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.dismissSafely

import com.dorderio.core.util.networkStatus

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles a successful save reported by the editor.
 */
class DesignEditorActivitySetUpEditorEventListeners11(val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.savedSuccessfully = true
        activity.lastNetworkStatus = activity.networkStatus
        activity.blockingDialog?.dismissSafely()
        activity.saveDialogShown = false
        activity.setInteractive()
        if (!activity.stopped)
            activity.showSaveAlert()
    }
}
