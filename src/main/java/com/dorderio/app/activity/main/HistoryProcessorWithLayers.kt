/*
 * Applies the history object through ProcessHistory with selection refresh, then sends a
 * cmdRequestLayers Event via l(300L); a null object throws first.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

class HistoryProcessorWithLayers(val processHistory: ProcessHistory) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, message: String?) {
        processHistory.processHistory(jo!!)
        Event("cmdRequestLayers").l(300L)
    }
}
