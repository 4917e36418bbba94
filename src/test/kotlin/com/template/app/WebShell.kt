package com.template.app

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the shell sends to its WebView (ShadowWebView keeps only the last). Tests list it in @Config(shadows). */
@Implements(WebView::class)
class ScriptLogWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** The real com.template.app.MainActivity, started by Robolectric with the given intent. */
class WebShell(intent: Intent? = null) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    val shadow: ScriptLogWebView get() = Shadow.extract(webView)
    val scripts: List<String> get() = shadow.scripts

    /** What a finished page load reports to the WebView's client. */
    fun pageLoaded(url: String = "https://localhost/") {
        shadow.webViewClient.onPageFinished(webView, url)
        idle()
    }

    fun <T> bridge(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadow.getJavascriptInterface(name) as T
    }

    /** Scripts that call the page's window callback `name`. */
    fun callbacks(name: String): List<String> = scripts.filter { it.contains("window.$name(") }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
