/*
 * Answers a page's `get(callbackId)` by connecting to the Play Install Referrer service, reading
 * the referrer details once and ending the connection. The result goes to
 * `window.__installReferrerResult` on the UI thread: a details object with `ok:true`, or an error
 * object with a short code and message. Only the first listener callback reports, so each call
 * sends at most one result.
 */
package app.webbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerBridge {

    private final Activity activity;
    private final WebView webView;

    public InstallReferrerBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void get(final String callbackId) {
        final InstallReferrerClient client;
        try {
            client = InstallReferrerClient.newBuilder(activity.getApplicationContext()).build();
        } catch (Exception e) {
            sendResult(callbackId, buildErrorJson("error", e.getMessage()));
            return;
        }
        try {
            client.startConnection(new InstallReferrerStateListener() {
                // Set by whichever listener method runs first, so the later of setup-finished and
                // disconnected is ignored and no second result is sent.
                private boolean done = false;

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (done) return;
                    done = true;
                    // Details are read while connected. Any failure while reading them, or while
                    // building their JSON, becomes code "error" with the exception message.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            ReferrerDetails details = client.getInstallReferrer();
                            sendResult(callbackId, buildReferrerJson(details));
                        } catch (Exception e) {
                            sendResult(callbackId, buildErrorJson("error", e.getMessage()));
                        }
                    } else {
                        // A non-OK setup code maps to a short name, and the message keeps the raw
                        // number, for example "install referrer response 2".
                        sendResult(callbackId, buildErrorJson(installResponseCodeName(responseCode), "install referrer response " + responseCode));
                    }
                    // The connection is ended after each outcome. Exceptions from ending it are
                    // ignored because the result has already been sent.
                    try {
                        client.endConnection();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    if (done) return;
                    done = true;
                    sendResult(callbackId, buildErrorJson("disconnected", "install referrer service disconnected"));
                    try {
                        client.endConnection();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            sendResult(callbackId, buildErrorJson("error", e.getMessage()));
        }
    }

    /**
     * Maps the library's response constants to the codes the page sees. Any value not listed,
     * including OK, gives "error".
     */
    private static String installResponseCodeName(int code) {
        switch (code) {
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                return "service_unavailable";
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                return "not_supported";
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                return "developer_error";
            case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
                return "permission_error";
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                return "disconnected";
            default:
                return "error";
        }
    }

    /**
     * A null referrer becomes "" and a null install version becomes JSON null. The four timestamps
     * are copied as reported, in seconds.
     */
    private static JSONObject buildReferrerJson(ReferrerDetails details) throws JSONException {
        String referrer = details.getInstallReferrer();
        Object installVersion = details.getInstallVersion();
        return new JSONObject()
            .put("ok", true)
            .put("referrer", referrer != null ? referrer : "")
            .put("referrerClickTimestampSeconds", details.getReferrerClickTimestampSeconds())
            .put("installBeginTimestampSeconds", details.getInstallBeginTimestampSeconds())
            .put("referrerClickTimestampServerSeconds", details.getReferrerClickTimestampServerSeconds())
            .put("installBeginTimestampServerSeconds", details.getInstallBeginTimestampServerSeconds())
            .put("installVersion", installVersion != null ? installVersion : JSONObject.NULL)
            .put("googlePlayInstantParam", details.getGooglePlayInstantParam());
    }

    /**
     * Puts `ok:false`, the code and the message, with a null message sent as "". A failure while
     * putting fields is ignored, so the object may be incomplete.
     */
    private static JSONObject buildErrorJson(String code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", false).put("code", code).put("message", message != null ? message : "");
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * A null callback id sends nothing. Otherwise the id is quoted as a JS string, and the handler
     * is called only if the page defines it.
     */
    private void sendResult(final String callbackId, final JSONObject result) {
        if (callbackId == null) return;
        final String script = "window.__installReferrerResult && window.__installReferrerResult("
                + JSONObject.quote(callbackId) + ", " + result.toString() + ")";
        // Posted to the UI thread because the listener callbacks may run elsewhere and WebView
        // calls must run there.
        activity.runOnUiThread(() -> runScript(script));
    }

    private void runScript(String script) {
        webView.evaluateJavascript(script, null);
    }
}
