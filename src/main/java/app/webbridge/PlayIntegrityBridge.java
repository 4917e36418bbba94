package app.webbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Device integrity for the page. This build has no Play Integrity service, so every request is
 * answered as the service answers when it cannot be reached:
 * window.__deviceIntegrityResult(callbackId, {ok:false, error:"unavailable"}).
 */
public class PlayIntegrityBridge {

    private final Activity activity;
    private final WebView webView;

    public PlayIntegrityBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void requestToken(final String callbackId, String nonce) {
        if (callbackId == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript("window.__deviceIntegrityResult && window.__deviceIntegrityResult("
                        + JSONObject.quote(callbackId) + ",{\"ok\":false,\"error\":\"unavailable\"})", null);
            }
        });
    }
}
