/*
 * Forwards an editor message's detail array to SelectionHandler as a double-tap selection; a null
 * array is dropped.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DoubleTapSelection(val selection: SelectionHandler) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(joMessage: JSONObject?, jaDetail: JSONArray?, ss: String?) {
        jaDetail?.let { selection.onSelectedOrDoubleTappedElement(true, it) }
    }
}
