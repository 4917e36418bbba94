/*
 * Passes the selected id to HideCropControls; when params is null it passes null, not a fallback
 * id.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class HideCropControlsFilterAlt(private val hideCropControls: HideCropControls) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        hideCropControls.onElementSelected(params?.getString("id"))
    }
}
