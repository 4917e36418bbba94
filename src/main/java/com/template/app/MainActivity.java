/*
 * Hosts the app's web UI in a Capacitor bridge WebView, adds native JavaScript interfaces to it,
 * and routes deep links and shared files into the page. onCreate sets up the WebView and registers
 * document-start scripts for feature flags and a one-time launch link. It then reads the launch
 * intent into pendingUrl and sharedFilesJson and adds a page-load listener. On each load, that
 * listener injects the safe-area and guard scripts, then uses up those two fields. onNewIntent
 * fills the same fields from later intents and acts on them at once. Inset changes re-send the
 * safe-area values.
 */
package com.template.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.webbridge.AppHandoffBridge;
import app.webbridge.AppResourceIds;
import app.webbridge.BlockedModalBridge;
import app.webbridge.DownloadsBridge;
import app.webbridge.GoogleWalletBridge;
import app.webbridge.ImportIntentBridge;
import app.webbridge.InstallReferrerBridge;
import app.webbridge.NavigationGuardClient;
import app.webbridge.NotificationSettingsBridge;
import app.webbridge.OtaGuardDialog;
import app.webbridge.PlayIntegrityBridge;
import app.webbridge.ScreenStateTracker;
import app.webbridge.SpeechBridge;

public class MainActivity extends BridgeActivity {

    /**
     * Path read from the launch intent in onCreate; the first page-load callback navigates to it
     * and sets it back to null, so later loads don't navigate again.
     */
    private String pendingUrl = null;
    /**
     * JSON array text describing copied shared files, written by importSharedIntent and cleared by
     * dispatchSharedFiles; a newer successful import replaces any payload not yet dispatched.
     */
    private String sharedFilesJson = null;
    /**
     * Kept as a field because onPause releases it.
     */
    private SpeechBridge speechHandler;
    /**
     * Kept as a field because onActivityResult offers results to it first.
     */
    private ImportIntentBridge importIntentHandler;
    /**
     * Stays null unless the boolean resource read in onCreate is true; onActivityResult checks for
     * null.
     */
    private GoogleWalletBridge googleWalletHandler;

    @Override
    protected void onCreate(Bundle instance) {
        // getBridge is only read after super.onCreate, which sets up the Capacitor bridge.
        super.onCreate(instance);

        Bridge br = getBridge();
        if (br != null && br.getWebView() != null) {
            // Disable minimum font size limits
            android.webkit.WebSettings settings = br.getWebView().getSettings();
            // A value of 1 lets page CSS shrink text to almost any size rather than being clamped
            // by a larger WebView minimum.
            settings.setMinimumFontSize(1);
            settings.setMinimumLogicalFontSize(1);

            // Inject native feature flags before any page JS runs
            try (InputStream is = getAssets().open("public/native-flags.js")) {
                // Reads the whole asset in 1 KB chunks and decodes it as UTF-8 once it is
                // complete.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                int len;
                while ((len = is.read(tmp)) != -1) buf.write(tmp, 0, len);
                String flagsJs = buf.toString(StandardCharsets.UTF_8.name());
                // The "*" origin rule runs the flags before any page script in every document;
                // without DOCUMENT_START_SCRIPT support the flags are not injected at all.
                if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) WebViewCompat.addDocumentStartJavaScript(
                    br.getWebView(),
                    flagsJs,
                    Collections.singleton("*")
                );
            } catch (IOException e) {
                // flags script not found — non-fatal
            }

            // Seed any pending launch deep link once per session through a document-start script.
            try {
                // The "url" extra is removed and the intent stored again, so later getIntent calls
                // in this instance no longer see it.
                Intent launchIntent = getIntent();
                String pendingLaunch = launchIntent == null ? null : launchIntent.getStringExtra("url");
                if (pendingLaunch != null && !pendingLaunch.isEmpty()) {
                    launchIntent.removeExtra("url");
                    setIntent(launchIntent);
                    // The link's SPA path as extractDeepLinkPath reads it (an own-scheme link's host is its first segment).
                    Uri launchUri = Uri.parse(pendingLaunch);
                    String launchPath = extractDeepLinkPath(new Intent().setData(launchUri));
                    if (launchPath != null && launchUri.getFragment() != null) launchPath += "#" + launchUri.getFragment();
                    // The script runs only once per tab session because of a sessionStorage flag.
                    // It ignores raw links containing "://auth/" or "://__automo/" and paths
                    // starting with "/auth/". Otherwise it exposes the path as
                    // window.__LAUNCH_DEEPLINK__ and swaps the current URL with replaceState
                    // without a reload. JSONObject.quote turns both Java strings into valid JS
                    // string literals.
                    if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) WebViewCompat.addDocumentStartJavaScript(
                        getBridge().getWebView(),
                        "window.__LAUNCH_DEEPLINK_RAW__ = " + JSONObject.quote(pendingLaunch)
                            + ";(function(){try{var s=false;try{s=!!sessionStorage.getItem('__ln_seeded');}catch(e){}if(s)return;"
                            + "try{sessionStorage.setItem('__ln_seeded','1');}catch(e){}var raw=window.__LAUNCH_DEEPLINK_RAW__;"
                            + "if(!raw)return;if((''+raw).toLowerCase().indexOf('://auth/')!==-1)return;"
                            + "if((''+raw).toLowerCase().indexOf('://__automo/')!==-1)return;var p=" + JSONObject.quote(launchPath == null ? "" : launchPath) + ";if(!p)return;"
                            + "if(p.toLowerCase().indexOf('/auth/')===0)return;"
                            + "window.__LAUNCH_DEEPLINK__=p;"
                            + "var cur=location.pathname+location.search+location.hash;"
                            + "if(cur!==p){history.replaceState(null,'',p);}"
                            + "}catch(e){}})();",
                        java.util.Collections.singleton("*")
                    );
                }
            } catch (Exception ignore) {
            }

            // Check if the launch intent has a URL to navigate to
            pendingUrl = extractDeepLinkPath(getIntent());

            // Check if the launch intent is a share action
            importSharedIntent(getIntent());

            // Wrap the current WebView client with the navigation guard client
            WebViewClient baseClient = WebViewFeature.isFeatureSupported("GET_WEB_VIEW_CLIENT")
                    ? WebViewCompat.getWebViewClient(getBridge().getWebView())
                    : new WebViewClient();
            // The guard is handed the client that is currently installed so it can wrap it; when
            // GET_WEB_VIEW_CLIENT is unsupported, a plain WebViewClient is used as the base
            // instead.
            NavigationGuardClient navigationGuard = new NavigationGuardClient(this, baseClient);
            getBridge().getWebView().setWebViewClient(navigationGuard);

            // PaymentGuard JS interface backed by the navigation guard
            BlockedModalBridge paymentGuard = new BlockedModalBridge(navigationGuard);
            // Built around the same guard instance that was just installed as the WebView client.
            getBridge().getWebView().addJavascriptInterface(paymentGuard, "PaymentGuard");

            // OtaGuard JS interface
            OtaGuardDialog otaGuard = new OtaGuardDialog(this, getBridge().getWebView());
            // addJavascriptInterface objects only become visible to page JS after the next page
            // load, so every interface here is registered before the first page finishes.
            getBridge().getWebView().addJavascriptInterface(otaGuard, "OtaGuard");

            // Android Downloads bridge
            DownloadsBridge downloadsBridge = new DownloadsBridge(this, getBridge().getWebView());
            getBridge().getWebView().addJavascriptInterface(downloadsBridge, "AndroidDownloads");

            // ImportIntent bridge
            importIntentHandler = new ImportIntentBridge(this, getBridge().getWebView());
            getBridge().getWebView().addJavascriptInterface(importIntentHandler, "ImportIntent");

            // Any failure to read the flag, such as a missing resource, leaves the wallet
            // interface off.
            boolean walletEnabled = false;
            try {
                walletEnabled = getResources().getBoolean(AppResourceIds.layoutId);
            } catch (Throwable ignore) {
            }
            if (walletEnabled) {
                googleWalletHandler = new GoogleWalletBridge(this, getBridge().getWebView());
                getBridge().getWebView().addJavascriptInterface(googleWalletHandler, "GoogleWallet");
            }

            // App Lock screen tracker
            ScreenStateTracker screenStateTracker = new ScreenStateTracker(this);
            // Exposed to the page under the global name AppLock.
            getBridge().getWebView().addJavascriptInterface(screenStateTracker, "AppLock");

            // Install Referrer bridge
            InstallReferrerBridge installReferrerBridge = new InstallReferrerBridge(this, getBridge().getWebView());
            // Each bridge that needs to call back into the page receives the WebView along with
            // the activity.
            getBridge().getWebView().addJavascriptInterface(installReferrerBridge, "InstallReferrer");

            // App handoff bridge
            AppHandoffBridge appHandoffBridge = new AppHandoffBridge(this, getBridge().getWebView());
            getBridge().getWebView().addJavascriptInterface(appHandoffBridge, "AppHandoff");

            // Device integrity bridge
            PlayIntegrityBridge playIntegrityBridge = new PlayIntegrityBridge(this, getBridge().getWebView());
            getBridge().getWebView().addJavascriptInterface(playIntegrityBridge, "DeviceIntegrity");

            // Android Speech bridge
            speechHandler = new SpeechBridge(this, getBridge().getWebView());
            // The same instance is kept in speechHandler so onPause can reach it.
            getBridge().getWebView().addJavascriptInterface(speechHandler, "AndroidSpeech");

            // Notification Settings bridge
            NotificationSettingsBridge notificationSettingsBridge = new NotificationSettingsBridge(this);
            getBridge().getWebView().addJavascriptInterface(notificationSettingsBridge, "NotificationSettings");

            // Inject the safe-area values and the guards script on every page load
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    // The guards asset is read from disk again on every page load; a missing asset
                    // yields null and only the safe-area script runs.
                    String guardsJs = readGuardsScript();
                    String jsToInject = buildSafeAreaScript();
                    if (guardsJs != null && !guardsJs.isEmpty()) {
                        // Both scripts go into one evaluation, safe-area values first, separated
                        // by a newline.
                        jsToInject = jsToInject + "\n" + guardsJs;
                    }
                    webView.evaluateJavascript(jsToInject, null);
                    // Push any deep-link path into the WebView's history
                    if (pendingUrl != null) {
                        // Uses pushHistoryState rather than a reload so the already loaded page
                        // routes to the path itself.
                        pushHistoryState(webView, pendingUrl);
                        pendingUrl = null;
                    }
                    // Dispatch any pending shared file data
                    dispatchSharedFiles();
                }
            });

            // Re-inject the safe-area values whenever window insets are applied
            ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), this::onWindowInsetsApplied);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the newest intent instead of the launch one.
        setIntent(intent);
        String url = extractDeepLinkPath(intent);
        if (url != null && getBridge() != null && getBridge().getWebView() != null) {
            // Unlike the launch path, this is pushed immediately because the page is normally
            // loaded by now; with no WebView the link is dropped.
            pushHistoryState(getBridge().getWebView(), url);
        }
        // Check if this is a share intent
        importSharedIntent(intent);
        // Sent straight away; if there is no WebView, the JSON stays pending until the next
        // page-load callback.
        dispatchSharedFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Force WebView to refresh when returning from background
        Bridge br = getBridge();
        if (br != null && br.getWebView() != null) {
            final android.webkit.WebView webView = br.getWebView();
            // Posted so it runs on the UI thread after resume finishes; switching GONE then
            // VISIBLE forces a new layout and draw.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Toggle visibility to force repaint
                    webView.setVisibility(android.view.View.GONE);
                    webView.setVisibility(android.view.View.VISIBLE);
                    // Also invalidate
                    webView.invalidate();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Notify the speech bridge that the activity is pausing
        if (speechHandler != null) {
            // Called before super.onPause, while the activity is still in its resumed state.
            speechHandler.releaseIfIdle();
        }
        super.onPause();
    }

    /**
     * Each result is offered to the import bridge, then the wallet bridge; the first one to return
     * true consumes it, and only unclaimed results reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Let ImportIntentBridge handle the result first
        if (importIntentHandler != null && importIntentHandler.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Then let GoogleWalletBridge handle it
        if (googleWalletHandler != null && googleWalletHandler.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Injects the current safe-area values after every insets change.
     */
    private WindowInsetsCompat onWindowInsetsApplied(View view, WindowInsetsCompat insets) {
        WebView wv = getBridge().getWebView();
        if (wv != null) {
            wv.evaluateJavascript(buildSafeAreaScript(), null);
        }
        // Returning the insets unchanged leaves them unconsumed for the normal handling.
        return insets; // always pass through
    }

    /**
     * Returns a JS string that stores the top and bottom safe-area insets
     * (in CSS pixels) on window and fires a resize event.
     */
    private String buildSafeAreaScript() {
        // Values are in CSS pixels: with density 2.75, a 66 px status bar gives 66 / 2.75 = 24,
        // and a 132 px navigation bar gives 48.
        int top    = getSafeAreaTop();
        int bottom = getSafeAreaBottom();
        return "window.__capSafeAreaTop=" + top + ";"
                + "window.__capSafeAreaBottom=" + bottom + ";"
                + "if(window.dispatchEvent){window.dispatchEvent(new Event('resize'));}";
    }

    private int getSafeAreaTop() {
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // Root insets are null before the decor view is attached, so 0 is reported.
        if (rootInsets == null) return 0;
        Insets statusBars = rootInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        float density = getResources().getDisplayMetrics().density;
        return Math.round(statusBars.top / density);
    }

    private int getSafeAreaBottom() {
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        if (rootInsets == null) return 0;
        Insets navBars = rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        float density = getResources().getDisplayMetrics().density;
        // Math.round keeps the result an integer, so the script gets whole CSS pixels.
        return Math.round(navBars.bottom / density);
    }

    /**
     * Pushes a URL path into the WebView's history and fires popstate so the page routes to it.
     */
    private void pushHistoryState(WebView webView, String path) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; "/o'k" becomes "/o\'k" inside the single-quoted literal.
        String escaped = path.replace("\\", "\\\\").replace("'", "\\'");
        // pushState does not fire popstate by itself, so the event is dispatched by hand to make
        // the page's router react.
        webView.evaluateJavascript(
            "window.history.pushState(null,'','" + escaped + "');"
            + "window.dispatchEvent(new PopStateEvent('popstate',{bubbles:true}))",
            null
        );
    }

    private void importSharedIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean isSend = Intent.ACTION_SEND.equals(action);
        boolean isSendMultiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
        // A VIEW intent counts as a share only when it carries a content: or file: URI; any other
        // VIEW data is handled as a deep link.
        boolean isViewContent = Intent.ACTION_VIEW.equals(action) && isContentOrFileUri(intent.getData());

        if (!isSend && !isSendMultiple && !isViewContent) {
            return;
        }

        List<Uri> uris = new ArrayList<>();
        if (isViewContent) {
            uris.add(intent.getData());
        } else if (isSend) {
            // A missing EXTRA_STREAM adds null, which the loop below skips.
            Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            uris.add(single);
        } else {
            ArrayList<Uri> multiple = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (multiple != null) {
                // When the list extra is missing, uris stays empty and the method returns below.
                uris = multiple;
            }
        }

        if (uris.isEmpty()) return;

        File inboxDir = new File(getCacheDir(), "shared-import");
        // If the cache subdirectory can't be created, nothing is imported.
        if (!inboxDir.exists() && !inboxDir.mkdirs()) return;

        ContentResolver resolver = getContentResolver();
        JSONArray out = new JSONArray();

        for (Uri uri : uris) {
            // file: URIs that resolve into this app's own data directory are skipped.
            if (uri == null || isPrivateFileUri(uri)) continue;

            String displayName = resolveDisplayName(resolver, uri);
            File outFile = new File(inboxDir, sanitizeFileName(displayName));

            String mimeType;
            try (InputStream in = resolver.openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(outFile)) {
                // A provider that gives no stream skips this item.
                if (in == null) continue;

                // The MIME type is read inside the try, so a failure here also skips the item.
                mimeType = resolver.getType(uri);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } catch (IOException | SecurityException e) {
                // A read or permission failure drops only this item; the remaining URIs are still
                // copied.
                continue;
            }

            try {
                JSONObject entry = new JSONObject();
                entry.put("path", outFile.getAbsolutePath());
                entry.put("mimeType", mimeType != null ? mimeType : "");
                // Falls back to the sanitized file name when no display name is available.
                entry.put("name", displayName != null ? displayName : outFile.getName());
                out.put(entry);
            } catch (Exception e) {
                continue;
            }
        }

        // When nothing was copied, any earlier pending payload is kept untouched.
        if (out.length() == 0) return;
        sharedFilesJson = out.toString();
    }

    private String resolveDisplayName(ContentResolver resolver, Uri uri) {
        // Fallback order: the provider's DISPLAY_NAME for content: URIs, then the last path
        // segment, then "shared".
        if (uri == null) return "shared";

        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            // Query errors are swallowed so the name falls back to the path segment.
            try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        String value = cursor.getString(index);
                        if (value != null && !value.isEmpty()) {
                            return value;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String segment = uri.getLastPathSegment();
        return segment != null && !segment.isEmpty() ? segment : "shared";
    }

    private String sanitizeFileName(String value) {
        if (value == null || value.isEmpty()) return "shared";
        // Each forward or back slash becomes an underscore, e.g. "a/b\c.pdf" gives "a_b_c.pdf".
        return value.replace('/', '_').replace('\\', '_');
    }

    private static boolean isContentOrFileUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // Scheme matching is exact, so "CONTENT" or "File" would not match.
        return "content".equals(scheme) || "file".equals(scheme);
    }

    private boolean isPrivateFileUri(Uri uri) {
        if (!"file".equals(uri.getScheme())) return false;
        // A file URI without a path is treated as private and skipped.
        if (uri.getPath() == null) return true;
        try {
            // Both paths are made canonical so symlinks and ".." segments are resolved before they
            // are compared.
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops "/data/data/app2" from matching a data directory of
            // "/data/data/app".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // Treated as private when canonicalization fails.
            return true;
        }
    }

    private void dispatchSharedFiles() {
        if (sharedFilesJson == null) return;
        if (getBridge() == null || getBridge().getWebView() == null) return;

        // Cleared before evaluating, so each payload is dispatched at most once; the JSON array is
        // inlined as the custom event's detail literal.
        String payload = sharedFilesJson;
        sharedFilesJson = null;
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('apptomatonSharedFiles',{detail:" + payload + "}));",
            null
        );
    }

    private String extractDeepLinkPath(Intent intent) {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null) return null;

        // File/content/share URIs are handled as shared files, not SPA navigation.
        if (isContentOrFileUri(uri)) {
            // These URIs are handled by importSharedIntent instead.
            return null;
        }

        String scheme = uri.getScheme();
        String path;
        if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && uri.getHost() != null) {
            // Custom scheme: reconstruct host + path
            path = "/" + uri.getHost() + (uri.getEncodedPath() != null ? uri.getEncodedPath() : "");
        } else {
            path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "/";
        }
        // The encoded query is kept, but any fragment is dropped here; onCreate appends the
        // fragment itself for the launch script.
        return path + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
    }

    private String readGuardsScript() {
        // The asset is read afresh on every call; nothing is cached between page loads.
        try (InputStream is = getAssets().open("public/guards.js")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len;
            while ((len = is.read(tmp)) != -1) {
                buf.write(tmp, 0, len);
            }
            return buf.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // Guards are optional; if the asset is missing we just skip injection.
            return null;
        }
    }
}
