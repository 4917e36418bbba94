// Stand-in for com.getcapacitor.WebViewListener (Capacitor): hears the bridge's WebView events.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    /** Called when a page in the bridge's WebView has finished loading. */
    public void onPageLoaded(WebView webView) {}
}
