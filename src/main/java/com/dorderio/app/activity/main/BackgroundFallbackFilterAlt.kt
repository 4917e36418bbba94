/*
 * Passes the editor's selected id to HideCropControls and uses "background" when params is null.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class BackgroundFallbackFilterAlt(private val hideCropControls: HideCropControls) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        hideCropControls.onElementSelected(params?.getString("id") ?: "background")
    }
}
