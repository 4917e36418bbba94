package app.webbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Asks the user before the page applies an over-the-air web update (or any other step it wants
 * confirmed). The answer reaches the page as window.__otaGuardResult(callbackId, {ok, confirmed}).
 * Only one dialog is shown at a time: a newer request dismisses the older one, which then answers
 * confirmed false.
 */
public class OtaGuardDialog {

    private final Activity activity;
    private final WebView webView;
    private AlertDialog dialog;

    public OtaGuardDialog(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void confirm(final String callbackId, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { show(callbackId, title, message); }
        });
    }

    private void show(final String callbackId, String title, String message) {
        if (activity.isFinishing()) {
            postResult(callbackId, "{\"ok\":false,\"error\":\"no_activity\"}");
            return;
        }
        if (dialog != null) dialog.dismiss();
        final boolean[] confirmed = { false };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { confirmed[0] = true; }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Every way out of the dialog (buttons, back, a newer request) ends here, so
                    // each request is answered once.
                    @Override public void onDismiss(DialogInterface d) {
                        if (dialog == d) dialog = null;
                        postResult(callbackId, "{\"ok\":true,\"confirmed\":" + confirmed[0] + "}");
                    }
                })
                .show();
    }

    private void postResult(final String callbackId, final String json) {
        if (callbackId == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript("window.__otaGuardResult && window.__otaGuardResult("
                        + JSONObject.quote(callbackId) + "," + json + ")", null);
            }
        });
    }
}
