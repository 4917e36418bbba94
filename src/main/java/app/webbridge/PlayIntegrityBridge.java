/*
 * Passes a page's request for a Play Integrity token to the API and returns the outcome to the
 * page's callback. requestToken starts the request on the UI thread with the page's nonce. The
 * task's success listener or failure listener then builds a JSON result and hands it to answer,
 * which calls the page's window function. A failure is classed as "unavailable" only for the
 * API_NOT_AVAILABLE code; every other failure is "integrity_error", with the numeric code sent
 * along.
 */
package app.webbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import org.json.JSONObject;

/**
 * Device integrity for the page: asks the Play Integrity API for a token bound to the page's nonce
 * and answers window.__deviceIntegrityResult(callbackId, {ok:true, token}) or, when the service
 * refuses, {ok:false, error:"unavailable"|"integrity_error", code}.
 */
public class PlayIntegrityBridge {

    private final Activity activity;
    private final WebView webView;

    public PlayIntegrityBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void requestToken(final String callbackId, final String nonce) {
        // A null callbackId drops the request entirely, since there would be no way to match an
        // answer to its caller.
        if (callbackId == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                IntegrityManagerFactory.create(activity)
                        .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
                        .addOnSuccessListener(response -> answer(callbackId, "{\"ok\":true,\"token\":" + JSONObject.quote(response.token()) + "}"))
                        .addOnFailureListener(e -> {
                            // Failures other than IntegrityServiceException carry code 0.
                            int code = e instanceof IntegrityServiceException ? ((IntegrityServiceException) e).getErrorCode() : 0;
                            String error = code == IntegrityManagerFactory.API_NOT_AVAILABLE ? "unavailable" : "integrity_error";
                            answer(callbackId, "{\"ok\":false,\"error\":\"" + error + "\",\"code\":" + code + "}");
                        });
            }
        });
    }

    /**
     * Called from the task listeners, which Play services run on the main thread, so
     * evaluateJavascript needs no thread switch here.
     */
    private void answer(String callbackId, String result) {
        webView.evaluateJavascript("window.__deviceIntegrityResult && window.__deviceIntegrityResult("
                + JSONObject.quote(callbackId) + "," + result + ")", null);
    }
}
