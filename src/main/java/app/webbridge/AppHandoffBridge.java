package app.webbridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Hands a link the page chose on to another app (browser, mail, maps), since the navigation guard
 * keeps untrusted hosts out of the WebView. The answer reaches the page as
 * window.__appHandoffResult(callbackId, {ok} | {ok:false, error}).
 */
public class AppHandoffBridge {

    /** Schemes that would reach into this app's own files or run script are refused. */
    private static final List<String> refusedSchemes = Arrays.asList(
            "javascript", "file", "content", "data", "blob", "intent");

    private final Activity activity;
    private final WebView webView;

    public AppHandoffBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void open(final String callbackId, String url) {
        final Uri uri = url == null ? null : Uri.parse(url.trim());
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || refusedSchemes.contains(scheme.toLowerCase(Locale.ROOT))) {
            postResult(callbackId, "{\"ok\":false,\"error\":\"bad_url\"}");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // BROWSABLE keeps the target to activities that accept links, as the guard does.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent);
                    postResult(callbackId, "{\"ok\":true}");
                } catch (ActivityNotFoundException e) {
                    postResult(callbackId, "{\"ok\":false,\"error\":\"not_found\"}");
                }
            }
        });
    }

    private void postResult(final String callbackId, final String json) {
        if (callbackId == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript("window.__appHandoffResult && window.__appHandoffResult("
                        + JSONObject.quote(callbackId) + "," + json + ")", null);
            }
        });
    }
}
