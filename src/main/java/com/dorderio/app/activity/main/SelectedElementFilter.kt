/*
 * Selects the element the editor reports, but only while an editor fragment is found; a null
 * params or a null id does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.stringOrNull
import org.json.JSONArray
import org.json.JSONObject

class SelectedElementFilter(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(params: JSONObject?, result: JSONArray?, error: String?) {
        activity.findEditorFragment() ?: return

        params?.stringOrNull("id")?.let {
            activity.selectElement(it)
        }
    }
}
