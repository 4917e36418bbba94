// Stand-in for androidx.webkit (WebViewCompat, ScriptHandler): getWebViewClient reads the WebView's client;
// addDocumentStartJavaScript hands the script to the WebView before its page loads (evaluateJavascript), as
// the platform WebView has no document-start hook of its own.
package androidx.webkit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Set;

public class WebViewCompat {
    public static WebViewClient getWebViewClient(WebView webView) {
        return webView.getWebViewClient();
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        webView.evaluateJavascript(script, null);
        return new ScriptHandler();
    }

    public static class ScriptHandler {
        public void remove() {
        }
    }
}
