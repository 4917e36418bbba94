package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards the editor event to [onPageSaved] as a failure.
 */
class DesignEditorActivitySetUpEditorEventListeners13(val onPageSaved: DesignEditorActivitySetUpEditorEventListeners9) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        // The event payload is ignored; this always reports a failed page save.
        onPageSaved(false)
    }
}
