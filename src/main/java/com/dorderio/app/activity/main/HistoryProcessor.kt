/*
 * Passes the history object to ProcessHistory with the default selection refresh; a null object
 * throws at the !!.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class HistoryProcessor(val processHistory: ProcessHistory) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, message: String?) {
        processHistory.processHistory(jo!!)
    }
}
