/*
 * For any editor message, ignores its payload and asks the WebView editor to zoom to fit; if the
 * cached WebView is null, nothing is sent.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import web.callEditor as callCommand
import com.dorderio.menus.R.id as ViewIds

class ZoomFitHandler(val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(joMessage: JSONObject?, jaDetail: JSONArray?, ss: String?) {
        (activity.findCachedViewById(ViewIds.webView) as WebView?)?.callCommand("zoom", "fit")
    }
}
