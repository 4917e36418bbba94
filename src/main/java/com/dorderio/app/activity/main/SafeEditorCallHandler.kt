/*
 * On an editor callback, asks the activity to check the editor result, labelled with the action
 * and param. A handler is passed that may rerun the call.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class SafeEditorCallHandler(val activity: DesignEditorActivity, private val action: String, private val param: String?, val call: SafeEditorCall) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(json: JSONObject?, jsonArray: JSONArray?, base: String?) {
        activity.checkEditorResult("EDITOR $action: $param", SafeEditorCallResultHandler(this))
    }
}
