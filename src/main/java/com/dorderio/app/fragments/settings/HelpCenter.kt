package com.dorderio.app.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.core.fragment.ScreenFragment
import zendesk.core.Zendesk

/**
 * The help centre (Screen.HELP_CENTER): the Zendesk help-centre pages ("hc/" of the Zendesk URL
 * set up by Support's initHelpCenter, else of the default help host, or the page given in the
 * "url" argument) in a WebView; links stay in the view.
 */
class HelpCenter : ScreenFragment() {

    var webView: WebView? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).also {
            it.webViewClient = WebViewClient()
            webView = it
        }

    override fun onViewReady(savedInstanceState: Bundle?) {
        val host = Zendesk.INSTANCE.takeIf { it.isInitialized }?.zendeskUrl ?: "https://android-help.example"
        val url = arguments?.getString("url") ?: host.trimEnd('/') + "/hc/"
        webView?.loadUrl(url)
    }

    override fun onBackPressed(): Boolean {
        val view = webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }
}
