/*
 * Opens the crop controls on an editor callback and ignores params, result and error.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class ShowCropControlsFilter(private val showCropControls: ShowCropControls) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        showCropControls()
    }
}
