/*
 * Stateless handler that sends the detail array as a cmdProcessShapes Event via l(0L); a null
 * array sends nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

object ProcessShapesHandler : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, message: String?) {
        ja?.let { Event("cmdProcessShapes", it).l(0L) }
    }
}
