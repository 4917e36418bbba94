/*
 * Bridges a WebView page to the Google Pay client for two tasks: checking whether the wallet API
 * is available, and saving passes from a JWT. The page calls the JavaScript-interface methods with
 * a callback id, and every outcome comes back as a JSON object passed to
 * window.__googleWalletResult. Saving happens in two steps. savePassesJwt opens the save UI and
 * remembers the callback id. The hosting activity must then route onActivityResult to
 * handleActivityResult, which answers that id.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import com.google.android.gms.pay.Pay;
import com.google.android.gms.pay.PayClient;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GoogleWalletBridge {
    /**
     * Request code passed to the save call and checked in handleActivityResult to recognise the
     * result that belongs to it.
     */
    private static final int REQ = 22337;
    private final Activity activity;
    private final WebView webView;
    private final PayClient walletClient;
    /**
     * Callback id for the one save in flight; a second save before the result arrives overwrites
     * it, so only the latest caller is answered.
     */
    private String pendingCallbackId;

    public GoogleWalletBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.walletClient = Pay.getClient(activity);
        this.webView = webView;
    }

    /**
     * The json argument is spliced in unquoted and must already be a JSON object, while the id is
     * quoted; the && guard makes the script do nothing if the page defines no handler. A null id
     * drops the result entirely.
     */
    private void postResult(final String callbackId, final String json) {
        if (callbackId == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    webView.evaluateJavascript(
                        "window.__googleWalletResult && window.__googleWalletResult("
                        + JSONObject.quote(callbackId) + "," + json + ")",
                        null
                    );
                } catch (Throwable ignored) {}
            }
        });
    }

    private static String errorJson(String error, Throwable t) {
        // A null throwable gives an empty detail, while a throwable without a message gives the
        // text "null" through String.valueOf.
        String detail = t == null ? "" : String.valueOf(t.getMessage());
        return "{\"ok\":false,\"error\":" + JSONObject.quote(error)
            + ",\"detail\":" + JSONObject.quote(detail) + "}";
    }

    @JavascriptInterface
    public void isAvailable(final String callbackId) {
        try {
            // Only status code 0 counts as available; a failed task or a throw still answers
            // ok:true with available:false, so the page sees a negative answer rather than an
            // error.
            walletClient.getPayApiAvailabilityStatus(2)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override public void onSuccess(Object result) {
                        Integer statusCode = (Integer) result;
                        boolean available = statusCode != null && statusCode == 0;
                        postResult(callbackId, "{\"ok\":true,\"available\":" + available + "}");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                        postResult(callbackId, "{\"ok\":true,\"available\":false}");
                    }
                });
        } catch (Throwable t) {
            postResult(callbackId, "{\"ok\":true,\"available\":false}");
        }
    }

    @JavascriptInterface
    public void savePassesJwt(final String callbackId, final String jwt) {
        // Blank or whitespace-only tokens are rejected at once and leave any pending callback
        // untouched.
        if (jwt == null || jwt.trim().isEmpty()) {
            postResult(callbackId, "{\"ok\":false,\"error\":\"empty_jwt\"}");
            return;
        }
        // Stored before the call is posted to the UI thread, so the id is in place before the save
        // UI can return a result.
        pendingCallbackId = callbackId;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        walletClient.savePassesJwt(jwt.trim(), activity, REQ);
                    } catch (Throwable t) {
                        // Cleared on failure so a later result for REQ is not attributed to this
                        // caller.
                        pendingCallbackId = null;
                        postResult(callbackId, errorJson("save_failed", t));
                    }
                }
            });
        } catch (Throwable t) {
            pendingCallbackId = null;
            postResult(callbackId, errorJson("save_failed", t));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the activity can handle them itself; true means
        // the result was consumed, even when no callback was waiting.
        if (requestCode != REQ) return false;
        final String cb = pendingCallbackId;
        // Cleared before answering, so each save gets at most one reply.
        pendingCallbackId = null;
        if (cb == null) return true;
        if (resultCode == Activity.RESULT_OK) {
            postResult(cb, "{\"ok\":true,\"saved\":true}");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            postResult(cb, "{\"ok\":true,\"saved\":false,\"cancelled\":true}");
        } else {
            // For result codes other than OK and CANCELED, the detail is read from the
            // extra_api_error_message string extra, giving
            // {"ok":false,"error":"save_error","detail":"..."}; with no intent or no extra, the
            // detail stays empty.
            String detail = "";
            try {
                if (data != null) {
                    Object extra = data.getStringExtra("extra_api_error_message");
                    if (extra != null) detail = String.valueOf(extra);
                }
            } catch (Throwable ignored) {}
            postResult(cb, "{\"ok\":false,\"error\":\"save_error\",\"detail\":"
                + JSONObject.quote(detail) + "}");
        }
        return true;
    }
}
