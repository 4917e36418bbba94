/*
 * Applies history with updateSelection false, so selection isn't refreshed and a waiting custom
 * editor is shown, then sends cmdRequestLayers via l(300L).
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

class HistoryProcessorWithoutRestore(val processHistory: ProcessHistory) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, message: String?) {
        processHistory.processHistory(jo!!, false)
        Event("cmdRequestLayers").l(300L)
    }
}
