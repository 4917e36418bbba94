/*
 * Decodes base64 content handed over by the page and writes it to the app's external Downloads
 * files folder, or to an internal fallback folder when that is unavailable. A free name is picked
 * when the chosen one is taken, and the outcome goes back through postResult. saveBase64 works in
 * a fixed order: validate, decode, pick the folder, name the file, write it, answer. Any failing
 * step posts one error code and stops there.
 */
package app.webbridge;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Saves files the page made itself (blob: and data: downloads, which a WebView cannot download)
 * into the app's Downloads folder. The answer reaches the page as
 * window.__androidDownloadsResult(callbackId, {ok, path, name, mimeType} | {ok:false, error}).
 */
public class DownloadsBridge {

    private final Activity activity;
    private final WebView webView;

    public DownloadsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void saveBase64(String callbackId, String fileName, String mimeType, String base64) {
        // Null, empty or whitespace-only input is answered with empty_data before any decoding or
        // file work.
        if (base64 == null || base64.trim().isEmpty()) {
            postResult(callbackId, error("empty_data"));
            return;
        }
        // A data: URL may be passed whole; only the part after the comma is the content.
        String data = base64.trim();
        // For "data:application/pdf;base64,JVBE" only "JVBE" is kept. indexOf gives -1 when there
        // is no comma, so such a string is decoded as it stands.
        if (data.startsWith("data:") && data.indexOf(',') > 0) data = data.substring(data.indexOf(',') + 1);
        byte[] bytes;
        try {
            // DEFAULT tolerates line breaks in the input. Bad characters or padding throw
            // IllegalArgumentException, which is answered as bad_data.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            postResult(callbackId, error("bad_data"));
            return;
        }
        // getExternalFilesDir returns null when shared storage is not available, and a Downloads
        // subfolder of the internal files folder is used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = new File(activity.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) {
            postResult(callbackId, error("no_dir"));
            return;
        }
        // The name is cleaned before the uniqueness check, so the check sees the name that is
        // actually written.
        File target = uniqueFile(dir, sanitizeFileName(fileName));
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        } catch (IOException e) {
            postResult(callbackId, error("write_failed"));
            return;
        }
        try {
            // mimeType is only echoed back and plays no part in writing the file; null becomes "".
            postResult(callbackId, new JSONObject()
                    .put("ok", true)
                    .put("path", target.getAbsolutePath())
                    .put("name", target.getName())
                    .put("mimeType", mimeType == null ? "" : mimeType)
                    .toString());
        } catch (Exception e) {
            postResult(callbackId, error("write_failed"));
        }
    }

    private static String sanitizeFileName(String name) {
        // Null or blank names become "download", and both kinds of slash become underscores so the
        // name is not split into folders.
        if (name == null || name.trim().isEmpty()) return "download";
        return name.trim().replace('/', '_').replace('\\', '_');
    }

    // "name.pdf" becomes "name (2).pdf" when taken, as in the import bridge.
    private static File uniqueFile(File dir, String name) {
        File candidate = new File(dir, name);
        // dot > 0 means a leading-dot name such as ".env" has no extension, so its next candidate
        // is ".env (2)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Suffixes run from 2 up to 999, stopping at the first name not yet present.
        for (int i = 2; candidate.exists() && i < 1000; i++) {
            candidate = new File(dir, base + " (" + i + ")" + ext);
        }
        return candidate;
    }

    private static String error(String code) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(code) + "}";
    }

    private void postResult(final String callbackId, final String json) {
        // Without a callbackId no answer is posted, although the file has still been written.
        if (callbackId == null) return;
        // saveBase64 runs on the JavaScript bridge thread, and evaluateJavascript must be called
        // on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                webView.evaluateJavascript("window.__androidDownloadsResult && window.__androidDownloadsResult("
                        + JSONObject.quote(callbackId) + "," + json + ")", null);
            }
        });
    }
}
