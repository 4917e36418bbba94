package com.dorderio.app.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.core.activity.ToolbarActivity

/**
 * Shows a web page in the app (terms, privacy, subscription pages): the extra "text" or "url" is
 * the page's address.
 */
class WebContainerActivity : ToolbarActivity() {
    override fun onCreateView(savedInstanceState: Bundle?) {
        val web = WebView(this).apply { webViewClient = WebViewClient() }
        container?.addView(web)
        val address = intent.getStringExtra("text") ?: intent.getStringExtra("url")
        if (!address.isNullOrEmpty() && savedInstanceState == null) web.loadUrl(address)
    }
}
