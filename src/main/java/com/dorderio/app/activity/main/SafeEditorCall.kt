/*
 * Wraps one editor action so it can run now or be retried through performCall. The param is sent
 * only when non-null, and nothing happens if the web view is absent.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.menus.R.id as ViewIds
import web.callEditor
import web.callEditor as callEditorAction

class SafeEditorCall(
        private val activity: DesignEditorActivity,
        private val param: String?,
        private val action: String
) : ()->Unit {

    override fun invoke() {
        performCall()
    }

    fun performCall() {
        if (param != null)
            (activity.findCachedViewById(ViewIds.webView) as WebView?)?.callEditor(action, param)
        else
            (activity.findCachedViewById(ViewIds.webView) as WebView?)?.callEditorAction(action)
    }
}
