/*
 * Lets page JavaScript list the apps that can answer a content request for given MIME types and
 * then import files picked in one of them. `enumerate` returns each app's label and a base64 PNG
 * icon. `pick` and `pickMany` launch a picker limited to one package and remember the callback id
 * in `pendingCallback`. The host activity must pass its results to `onActivityResult`, which
 * gathers the returned URIs and copies them on a worker thread into a cache folder. Every outcome
 * reaches the page through `window.__importIntentResult(callbackId, json)`, run on the UI thread.
 */
package app.webbridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportIntentBridge {

    private static final String TAG = "ImportIntentBridge";

    /**
     * Request code that `onActivityResult` matches to recognise results of this bridge's pickers.
     */
    private static final int PICK_REQUEST = 19785;

    private final Activity activity;
    private final WebView webView;

    /**
     * Only one pick can be outstanding. It is set by `startPick`, cleared by launch failures on
     * the UI thread and read then cleared by `onActivityResult`, so it is volatile.
     */
    private volatile String pendingCallback = null;

    public ImportIntentBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Both enumeration, with a null package, and picking use this intent, so the listed apps are
     * those that can handle the later pick. The wildcard type keeps the request open, and
     * `EXTRA_MIME_TYPES` narrows it only when the CSV yields at least one entry.
     */
    private static Intent createPickIntent(String packageName, String mimeTypesCsv) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        String[] mimes = splitMimeTypes(mimeTypesCsv);
        if (mimes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        }
        return intent;
    }

    /**
     * Two passes: the first counts the non-blank parts to size the array, the second fills it with
     * trimmed parts. For example, "image/png, ,text/plain " gives ["image/png", "text/plain"], and
     * null or blank input gives an empty array.
     */
    private static String[] splitMimeTypes(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return new String[0];
        }
        String[] parts = csv.split(",");
        int count = 0;
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                count++;
            }
        }
        String[] out = new String[count];
        int pos = 0;
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;
            out[pos++] = part.trim();
        }
        return out;
    }

    /**
     * Tries the provider's `DISPLAY_NAME`, but only for content URIs. A missing row, a missing
     * column, an empty value, a failed query or a failed close all fall back to the URI's last
     * path segment and then to "import", so the result is never null.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        String name = null;
        if (uri == null) {
            return "import";
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(
                    uri,
                    new String[] { OpenableColumns.DISPLAY_NAME },
                    null, null, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        String candidate = cursor.getString(index);
                        if (candidate != null && !candidate.isEmpty()) {
                            name = candidate;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (cursor != null) cursor.close();
                } catch (Exception closeError) {
                    // a failed close falls back to the path segment
                    name = null;
                }
            }
        }
        if (name == null) {
            String seg = uri.getLastPathSegment();
            if (seg != null && !seg.isEmpty()) {
                name = seg;
            }
        }
        return name != null ? name : "import";
    }

    /**
     * Replaces both slash kinds so the name stays one path component inside the import folder. For
     * example, "a/b\c.txt" becomes "a_b_c.txt".
     */
    private static String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return "import";
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    // Picks "name (2).ext", "name (3).ext", ... when the name is already taken.
    private static File uniqueFile(File dir, String name) {
        File candidate = new File(dir, name);
        if (!candidate.exists()) {
            return candidate;
        }
        // Requiring `dot > 0` treats a leading-dot name such as ".config" as having no extension,
        // so it becomes ".config (2)". A taken "photo.jpg" becomes "photo (2).jpg".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            File alt = new File(dir, base + " (" + i + ")" + ext);
            if (!alt.exists()) {
                return alt;
            }
        }
        // When numbers 2 through 999 are all taken, the original name is returned, and that
        // existing file is then written over.
        return candidate;
    }

    /**
     * Runs on the worker thread started by `onActivityResult`. Each URI is copied under its own
     * unique file name. A URI whose stream is missing, unreadable or denied is skipped, and only
     * the first such error is kept. The call succeeds if at least one file was copied. The
     * top-level path, mimeType and name mirror the first copied file, and `files` lists every
     * copied file in URI order.
     */
    private void importPickedUris(String callbackId, List<Uri> uris) {
        File directory;
        directory = new File(activity.getCacheDir(), "intent-import");
        // When the folder is missing and cannot be created, nothing is copied and the page gets
        // the error "no cache dir".
        if (!directory.exists() && !directory.mkdirs()) {
            reportError(callbackId, "no cache dir");
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        JSONArray files = new JSONArray();
        String lastError = null;
        for (Uri uri : uris) {
            String displayName = queryDisplayName(resolver, uri);
            String safeName = sanitizeFileName(displayName);
            File target = uniqueFile(directory, safeName);
            String mimeType = null;
            // Both streams close when this block ends, on success, on `continue` and on exceptions
            // alike.
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    if (lastError == null) {
                        lastError = "no input stream";
                    }
                    continue;
                }
                byte[] buffer = new byte[8192];
                int read;
                // The type is read only after a stream opened, so skipped URIs never reach the
                // JSON step below.
                mimeType = resolver.getType(uri);
                // A read result of 0 or -1 ends the copy.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | SecurityException ex) {
                Log.w(TAG, "could not read picked content", ex);
                if (lastError == null) {
                    lastError = ex.getClass().getSimpleName();
                }
                continue;
            }
            try {
                JSONObject entry = new JSONObject();
                entry.put("path", target.getAbsolutePath());
                entry.put("mimeType", mimeType == null ? "" : mimeType);
                entry.put("name", displayName == null ? target.getName() : displayName);
                files.put(entry);
                Log.i(TAG, "picked " + entry.optString("name") + " (" + entry.optString("mimeType") + ")");
            } catch (Exception ex) {
                if (lastError == null) {
                    lastError = ex.getClass().getSimpleName();
                }
            }
        }
        // No copied file means an error: the first recorded failure, or "no readable file" if none
        // was recorded.
        if (files.length() == 0) {
            reportError(callbackId, lastError == null ? "no readable file" : lastError);
            return;
        }
        try {
            JSONObject first = files.getJSONObject(0);
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("path", first.optString("path"));
            result.put("mimeType", first.optString("mimeType"));
            result.put("name", first.optString("name"));
            result.put("files", files);
            deliverResult(callbackId, result);
        } catch (Exception ex) {
            reportError(callbackId, ex.getClass().getSimpleName());
        }
    }

    /**
     * Uses the package name when the label is null, empty or throws while loading.
     */
    private static String loadAppLabel(PackageManager pm, ResolveInfo info, String pkg) {
        try {
            CharSequence label = info.loadLabel(pm);
            return label != null && label.length() > 0 ? label.toString() : pkg;
        } catch (Exception ex) {
            Log.w(TAG, "loadLabel failed for " + pkg, ex);
            return pkg;
        }
    }

    /**
     * Renders the icon at 56 times the display density, clamped to 56 to 168 pixels. Density 2.0
     * gives 112, 0.75 gives 42 raised to 56, and 4.0 gives 224 capped at 168. Any failure gives
     * "", and the bitmap is recycled after its PNG bytes are encoded.
     */
    private String encodeIcon(Drawable drawable, boolean adaptive) {
        Bitmap bitmap = null;
        try {
            int size = Math.round(activity.getResources().getDisplayMetrics().density * 56f);
            size = Math.max(56, Math.min(168, size));
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (adaptive) {
                AdaptiveIconDrawable adaptiveDrawable = (AdaptiveIconDrawable) drawable;
                // Adaptive layers are drawn larger than the canvas by `inset` on each side, so
                // only their middle shows. At size 112 the inset is round(33.6) = 34, giving
                // bounds from -34 to 146.
                int inset = Math.round(size * 0.6f / 2f);
                Drawable background = adaptiveDrawable.getBackground();
                Drawable foreground = adaptiveDrawable.getForeground();
                if (background != null) {
                    background.setBounds(-inset, -inset, size + inset, size + inset);
                    background.draw(canvas);
                }
                if (foreground != null) {
                    foreground.setBounds(-inset, -inset, size + inset, size + inset);
                    foreground.draw(canvas);
                }
            } else {
                drawable.setBounds(0, 0, size, size);
                drawable.draw(canvas);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable ex) {
            Log.w(TAG, "loadIcon failed", ex);
            return "";
        } finally {
            try {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The callback id is quoted as a JS string and the result's JSON text is used as an object
     * literal. The `&&` guard makes the script do nothing if the page has not defined the handler.
     * The script is posted to the UI thread because WebView calls must run there.
     */
    private void deliverResult(String callbackId, JSONObject result) {
        try {
            final String script = "window.__importIntentResult && window.__importIntentResult("
                + JSONObject.quote(callbackId == null ? "" : callbackId)
                + "," + result.toString() + ")";
            Activity act = activity;
            WebView view = webView;
            if (act == null || view == null) {
                Log.w(TAG, "no activity/webView to report to");
                return;
            }
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        view.evaluateJavascript(script, null);
                    } catch (Exception ex) {
                        Log.e(TAG, "evaluateJavascript failed", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "report failed", ex);
        }
    }

    /**
     * Sends `{ok:false, cancelled:true}`, used for a replaced pending pick and for a result with
     * no URIs.
     */
    private void reportCancelled(String callbackId) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("cancelled", true);
            deliverResult(callbackId, result);
        } catch (Exception ex) {
            Log.e(TAG, "reportCancelled failed", ex);
        }
    }

    /**
     * Sends `{ok:false, error:code}`, where `code` is a fixed string or an exception's simple
     * class name, and "unknown" when null.
     */
    private void reportError(String callbackId, String code) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("error", code == null ? "unknown" : code);
            deliverResult(callbackId, result);
        } catch (Exception ex) {
            Log.e(TAG, "reportError failed", ex);
        }
    }

    /**
     * Checks the activity and package, records the new callback id, then starts the picker from
     * the UI thread. If the launch fails, `pendingCallback` is cleared and the error goes to this
     * call's id.
     */
    private void startPick(String callbackId, String packageName, String mimeTypes, boolean allowMultiple) {
        try {
            if (activity == null) {
                reportError(callbackId, "no activity");
                return;
            }
            if (packageName == null || packageName.trim().isEmpty()) {
                reportError(callbackId, "no package");
                return;
            }
            // The earlier caller is told it was cancelled because `onActivityResult` only ever
            // answers the current `pendingCallback`.
            String previous = pendingCallback;
            if (previous != null) {
                reportCancelled(previous);
            }
            pendingCallback = callbackId;
            final Intent intent = createPickIntent(packageName.trim(), mimeTypes);
            if (allowMultiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            final Activity act = activity;
            final String pendingId = callbackId;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.startActivityForResult(intent, PICK_REQUEST);
                    } catch (ActivityNotFoundException ex) {
                        pendingCallback = null;
                        reportError(pendingId, "not_found");
                    } catch (Throwable ex) {
                        Log.e(TAG, "startActivityForResult failed", ex);
                        pendingCallback = null;
                        reportError(pendingId, ex.getClass().getSimpleName());
                    }
                }
            });
        } catch (Throwable ex) {
            Log.e(TAG, "pick failed", ex);
            pendingCallback = null;
            reportError(callbackId, ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns `ok:true` with an app list that is empty when there is no activity or the query
     * throws. Apps are deduplicated by package, so only the first resolved activity of each
     * package is listed. Each entry has its label, an icon string (empty if loading or encoding
     * fails) and an adaptive flag.
     */
    @JavascriptInterface
    public void enumerate(final String callbackId, String mimeTypes) {
        try {
            JSONArray apps = new JSONArray();
            Activity act = activity;
            if (act != null) {
                PackageManager pm = act.getPackageManager();
                List<ResolveInfo> resolved = null;
                try {
                    Intent query = createPickIntent(null, mimeTypes);
                    resolved = pm.queryIntentActivities(query, 0);
                } catch (Exception ex) {
                    Log.w(TAG, "queryIntentActivities failed", ex);
                }
                Set<String> seen = new HashSet<String>();
                if (resolved != null) {
                    for (ResolveInfo info : resolved) {
                        if (info == null || info.activityInfo == null) continue;
                        String pkg = info.activityInfo.packageName;
                        if (pkg == null || pkg.isEmpty()) continue;
                        if (!seen.add(pkg)) continue;
                        JSONObject app = new JSONObject();
                        app.put("packageName", pkg);
                        app.put("label", loadAppLabel(pm, info, pkg));
                        String iconBase64 = "";
                        Drawable drawable = null;
                        try {
                            drawable = info.loadIcon(pm);
                        } catch (Exception ex) {
                            Log.w(TAG, "loadIcon failed for " + pkg, ex);
                        }
                        // The SDK check runs first, so `AdaptiveIconDrawable`, which exists from
                        // API 26, is only tested on devices that have it.
                        boolean adaptive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && drawable instanceof AdaptiveIconDrawable;
                        if (drawable != null) {
                            iconBase64 = encodeIcon(drawable, adaptive);
                        }
                        app.put("icon", iconBase64);
                        app.put("adaptive", adaptive);
                        apps.put(app);
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("apps", apps);
            deliverResult(callbackId, result);
        } catch (Throwable ex) {
            Log.e(TAG, "enumerate failed", ex);
            reportError(callbackId, ex.getClass().getSimpleName());
        }
    }

    @JavascriptInterface
    public void pick(String callbackId, String packageName, String mimeTypes) {
        startPick(callbackId, packageName, mimeTypes, false);
    }

    @JavascriptInterface
    public void pickMany(String callbackId, String packageName, String mimeTypes) {
        startPick(callbackId, packageName, mimeTypes, true);
    }

    /**
     * Returns false for other request codes so the host can handle them, and true otherwise. The
     * pending id is cleared before any work, so a second result for the same request is dropped.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_REQUEST) {
            return false;
        }
        String callbackId = pendingCallback;
        pendingCallback = null;
        try {
            if (callbackId == null) {
                Log.i(TAG, "result with no pending request; dropping");
                return true;
            }
            List<Uri> uris = new ArrayList<Uri>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    // Multi-select results come in ClipData. The single `getData` URI is then put
                    // first unless already present. For example, clips [a, b] with data c give [c,
                    // a, b], and data a leaves [a, b].
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri item = data.getClipData().getItemAt(i).getUri();
                        if (item != null && !uris.contains(item)) {
                            uris.add(item);
                        }
                    }
                }
                Uri single = data.getData();
                if (single != null && !uris.contains(single)) {
                    uris.add(0, single);
                }
            }
            // A non-OK result code, a missing intent or no URIs are all reported as cancelled.
            if (uris.isEmpty()) {
                reportCancelled(callbackId);
                return true;
            }
            final String importId = callbackId;
            final List<Uri> picked = uris;
            // Copying can take long for large files, so it runs off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        importPickedUris(importId, picked);
                    } catch (Throwable ex) {
                        Log.e(TAG, "import failed", ex);
                        reportError(importId, ex.getClass().getSimpleName());
                    }
                }
            }, "intent-import").start();
        } catch (Throwable ex) {
            Log.e(TAG, "handleActivityResult failed", ex);
            reportError(callbackId, ex.getClass().getSimpleName());
        }
        return true;
    }
}
