/*
 * Runs the pending page-change script in the editor's WebView once it is ready, and on every path
 * ends with finishSave with pageChanged set. The script is removed from both the intent and the
 * activity so it runs only once. If the last save did not succeed, an autosave is started first
 * and finishSave is posted for later rather than waiting on that save's result.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView

import com.dorderio.core.base.postDelayed

import com.dorderio.menus.R.id as ViewIds

import web.evaluateScript as runJs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the pending page change JS once the editor is ready, saving first if needed, then finishes the save.
 */
class DesignEditorActivitySetUpEditorEventListeners14(val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        val js = activity.onPageChangedJs
        if (activity.webViewReady && js != null) {
            activity.findViewById<WebView>(ViewIds.webView)?.runJs(js)
            activity.intent.removeExtra("argOnPageChangedJsStringToRun")
            activity.onPageChangedJs = null

            activity.pageChangeHandled = true

            if (!activity.savedSuccessfully) {
                activity.waitingForSave = true
                activity.autosave(true)

                postDelayed {
                    activity.finishSave(pageChanged = true)
                }
            } else {
                activity.finishSave(pageChanged = true)
            }
        } else {
            activity.finishSave(pageChanged = true)
        }
    }
}
