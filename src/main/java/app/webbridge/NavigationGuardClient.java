/*
 * Wraps another WebViewClient to filter WebView navigation and recover from renderer loss,
 * forwarding most callbacks to the delegate. shouldOverrideUrlLoading checks each link in turn: it
 * refuses localhost internal paths, routes the app's own scheme into the page's history, sends
 * other non-web schemes to an external activity, blocks listed payment-style hosts with a dialog,
 * drops hosts outside the trusted patterns, and tags main-frame loads with query flags. After each
 * page finishes, a bundled script is injected. Renderer loss reloads the view through state shared
 * by onRenderProcessGone, activity lifecycle callbacks and a main-looper handler, throttling
 * repeated crashes.
 */
package app.webbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NavigationGuardClient extends WebViewClient {

    /**
     * Despite the name, a host equal to any entry here or ending in "." plus an entry triggers the
     * blocked dialog and cancels the navigation, unless the host belongs to the app's own domain.
     */
    private static final List allowedHosts = Arrays.asList(
            "stripe.com", "checkout.stripe.com", "pay.stripe.com", "paypal.com", "paypal.me",
            "buy.itunes.apple.com", "play.google.com", "gumroad.com", "lemonsqueezy.com",
            "paddle.com", "ko-fi.com", "patreon.com", "buymeacoffee.com"
    );
    /**
     * Any host starting with one of these labels is blocked the same way, e.g.
     * "checkout.shop.example" or "pay.x.example".
     */
    private static final List paymentHostPrefixes = Arrays.asList("checkout.", "pay.");

    /**
     * Entries are "host" or "host/path": a "*." host matches the bare domain and any subdomain,
     * and a path part further limits the match (see matchesTrustedUrl).
     */
    private static final List trustedUrlPatterns = Arrays.asList(
            "*.codemagic.io", "*.github.com", "github.com", "*.githubusercontent.com",
            "*.teamcity.com", "*.amazonaws.com", "*.storage.googleapis.com", "*.supabase.co",
            "accounts.google.com", "appleid.apple.com", "login.microsoftonline.com",
            "brandstudio.example/terms", "brandstudio.example/privacy",
            "brandstudio.example/cookie-policy", "brandstudio.example/legal/",
            "cardmaker.example/terms", "cardmaker.example/privacy",
            "cardmaker.example/cookie-policy", "cardmaker.example/legal/",
            "cardmaker.example/cards/",
            "www.dropbox.com/oauth2/authorize",
            "login.live.com", "*.sharepoint.com", "onedrive.live.com",
            "apis.google.com", "docs.google.com", "drive.google.com",
            "wa.me", "api.whatsapp.com/send", "bcrw.apple.com",
            "prod-api.cardmaker.example"
    );

    /**
     * Receives every callback this class does not handle itself, and gets the final say on links
     * that pass all checks.
     */
    private final WebViewClient delegate;
    private final Context context;

    // Crash state — all reads and writes on the main thread only.
    private long crashWindowStart = 0L;
    /**
     * Crashes counted since crashWindowStart; the first in a window reloads at once, later ones
     * are delayed.
     */
    private int crashCount = 0;
    /**
     * Set false on pause; while false, reloads are held in pendingView until onActivityResumed.
     */
    private boolean resumed = false;
    /**
     * The WebView waiting to be reloaded after renderer loss; cleared as soon as a reload is
     * attempted.
     */
    private WebView pendingView = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted for delayed reloads; rechecks resumed because the activity may pause before it fires,
     * though pausing also removes it.
     */
    private final Runnable reloadRunnable = new Runnable() {
        @Override public void run() {
            if (resumed) NavigationGuardClient.this.reloadPendingView();
        }
    };

    /**
     * Registering lifecycle callbacks here means a non-activity context sets resumed to true, so
     * renderer-loss reloads are never deferred.
     */
    public NavigationGuardClient(Context context, WebViewClient delegate) {
        this.context = context;
        this.delegate = delegate;
        registerLifecycleCallbacks(context);
    }

    /**
     * Reads the whole asset into a buffer sized by available() and evaluates it as UTF-8 script;
     * any failure, such as a missing asset, is ignored and the page stays as loaded.
     */
    private void injectGuardScript(WebView view) {
        try {
            InputStream s = context.getAssets().open("public/guards.js");
            byte[] buf = new byte[s.available()];
            s.read(buf);
            s.close();
            view.evaluateJavascript(new String(buf, "UTF-8"), null);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true on the first pattern whose host and optional path both match; host is expected
     * already lowercased by the caller, and a null path is treated as "/".
     */
    private boolean matchesTrustedUrl(String host, String path) {
        if (path == null) path = "/";
        for (String pattern : (List<String>) trustedUrlPatterns) {
            int slash = pattern.indexOf('/');
            String patternHost = slash >= 0 ? pattern.substring(0, slash) : pattern;
            String patternPath = slash >= 0 ? pattern.substring(slash) : null;

            boolean hostMatch;
            // For "*.github.com", suffix is ".github.com" and bare is "github.com", so
            // "api.github.com" and "github.com" match but "evilgithub.com" does not.
            if (patternHost.startsWith("*.")) {
                String suffix = patternHost.substring(1);
                String bare = patternHost.substring(2);
                hostMatch = host.endsWith(suffix) || host.equals(bare);
            } else {
                hostMatch = host.equals(patternHost);
            }
            if (!hostMatch) continue;

            // A pattern with no path part allows every path on a matching host.
            if (patternPath == null) return true;

            // A trailing slash means prefix match ("x.example/legal/" allows "/legal/a");
            // otherwise the path must equal the pattern path or continue after a slash, so
            // "/terms" allows "/terms" and "/terms/a" but not "/termsx".
            if (patternPath.endsWith("/")) {
                if (path.startsWith(patternPath)) return true;
            } else if (path.equals(patternPath) || path.startsWith(patternPath + "/")) {
                return true;
            }
        }
        return false;
    }

    // True for localhost URLs whose path starts with /_capacitor_ (case-insensitive, leading slashes collapsed).
    static boolean isCapacitorInternalUri(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null || !host.equalsIgnoreCase("localhost")) return false;

        String path = uri.getPath();
        if (path == null) return false;
        // Lowercasing and collapsing leading slashes makes "//_CAPACITOR_/x" normalize to
        // "/_capacitor_/x", so variants are caught.
        String normalizedPath = path.toLowerCase(Locale.ROOT).replaceFirst("^/+", "/");
        return normalizedPath.startsWith("/_capacitor_");
    }

    // Tracks whether the host activity is resumed; a non-activity context counts as always resumed.
    private void registerLifecycleCallbacks(Context context) {
        // Without an activity there is no lifecycle to follow, so resumed stays true for the life
        // of this object.
        if (!(context instanceof Activity)) {
            resumed = true;
            return;
        }
        Activity hostActivity = (Activity) context;
        hostActivity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
                    @Override public void onActivityStarted(Activity activity) {}
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                    @Override public void onActivityStopped(Activity activity) {}
                    @Override public void onActivityPaused(Activity activity) {
                        if (activity != hostActivity) return;
                        resumed = false;
                        // Cancels a pending delayed reload; pendingView is kept so the resume
                        // handler can reload it.
                        handler.removeCallbacks(reloadRunnable);
                    }
                    @Override public void onActivityResumed(Activity activity) {
                        if (activity != hostActivity) return;
                        resumed = true;
                        // Reloads immediately on resume, regardless of the crash count or any
                        // backoff that was pending.
                        if (pendingView != null) reloadPendingView();
                    }
                    @Override public void onActivityDestroyed(Activity activity) {
                        if (activity != hostActivity) return;
                        handler.removeCallbacks(reloadRunnable);
                        // Unregisters against the application so the callback does not outlive the
                        // activity it tracks.
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                });
    }

    /**
     * Clears pendingView and any queued runnable before reloading, so each lost renderer produces
     * at most one reload; exceptions from reload are swallowed.
     */
    private void reloadPendingView() {
        WebView webView = pendingView;
        pendingView = null;
        handler.removeCallbacks(reloadRunnable);
        if (webView == null) return;
        try {
            webView.reload();
        } catch (Exception ignored) {}
    }

    /**
     * Uses string resources from OtaStringIds with the app's domain as the message argument; only
     * an OK button that dismisses.
     */
    void showBlockedDialog() {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(OtaStringIds.spareStringId2))
                .setMessage(context.getString(OtaStringIds.spareStringId1, "brandstudio.example"))
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .show();
    }

    /**
     * The guard script runs after the delegate has handled the finished page, on every page load.
     */
    @Override public void onPageFinished(WebView view, String url) { delegate.onPageFinished(view, url); injectGuardScript(view); }
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { delegate.onPageStarted(view, url, favicon); }
    @Override public void onReceivedError(WebView view, int code, String desc, String url) { delegate.onReceivedError(view, code, desc, url); }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the loss was handled, so the app process is not killed
        // along with the renderer.
        if (view == null) return true;

        // didCrash needs API 26, so on older versions every loss takes the non-crash path and
        // reloads without counting.
        boolean crashed = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && detail != null && detail.didCrash();

        // Records the view and cancels any earlier delayed reload, so only the latest loss is
        // pending.
        pendingView = view;
        handler.removeCallbacks(reloadRunnable);

        if (!crashed) {
            // Renderer was not reported as crashed: reload right away if the activity is resumed.
            if (resumed) reloadPendingView();
            return true;
        }

        long now = android.os.SystemClock.uptimeMillis();
        // Example: crashes at 0 s and 10 s give counts 1 and 2; a crash at 45 s is more than 30 s
        // after the window start, so the count resets to 1.
        if (now - crashWindowStart > 30_000L) {
            crashWindowStart = now;
            crashCount = 0;
        }
        crashCount++;

        // The crash is still counted while paused, but the reload waits for onActivityResumed.
        if (!resumed) return true;

        // With crashes at 0 s and 10 s, the first reloads at once and the second reloads at 40 s,
        // if the activity is still resumed.
        if (crashCount == 1) {
            reloadPendingView();
        } else {
            // Repeated crash within the window — back off before reloading.
            handler.postDelayed(reloadRunnable, 30_000L);
        }
        return true;
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return delegate.shouldInterceptRequest(view, request); }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Checked before any scheme handling, so these paths are refused whatever scheme they use.
        if (isCapacitorInternalUri(request.getUrl())) {
            Log.w("NavigationGuard", "Refused navigation to a Capacitor internal path");
            return true;
        }

        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Any other scheme is either the app's own redirect scheme or an external deep link.
        if (scheme != null && !scheme.equals("https") && !scheme.equals("http") && !scheme.equals("capacitor") && !scheme.equals("about") && !scheme.equals("blob") && !scheme.equals("data") && !scheme.equals("file")) {
            String prefix = null;
            // The own scheme is read from a string resource; if lookup fails, prefix stays null
            // and every non-web scheme goes to an external activity.
            try { prefix = context.getString(OtaStringIds.okLabelId); } catch (Exception ignore) {}
            if (prefix != null && scheme.equalsIgnoreCase(prefix)) {
                // Push the path and query onto the SPA history without reloading the page.
                // The host of an own-scheme link is the first path segment (dorderio://designs/42 -> /designs/42).
                String path = (uri.getHost() != null ? "/" + uri.getHost() : "") + (uri.getEncodedPath() != null ? uri.getEncodedPath() : "");
                if (path.isEmpty()) path = "/";
                String query = uri.getEncodedQuery();
                String url = path + (query != null ? "?" + query : "");
                // Backslashes are escaped before quotes so the added escape characters are not
                // doubled, keeping the URL inside the single-quoted script literal.
                String escapedUrl =
                  url
                    .replace("\\", "\\\\")
                    .replace("'", "\\'");
                String js = String.format(
                    "window.history.pushState(null,'','%s');" +
                    "window.dispatchEvent(new PopStateEvent('popstate',{bubbles:true}))",
                    escapedUrl);
                view.evaluateJavascript(js, null);
                return true;
            }
            // Marking the intent browsable and clearing component and selector restricts it to
            // activities that accept browsable links; NEW_TASK is needed when context is not an
            // activity. If nothing handles it, the link is dropped.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {}
            return true;
        }
        String host = request.getUrl().getHost();
        // Links without a host are left entirely to the delegate.
        if (host == null) return delegate.shouldOverrideUrlLoading(view, request);

        host = host.toLowerCase();

        // localhost is handed to the delegate without further checks.
        if (host.equals("localhost")) return delegate.shouldOverrideUrlLoading(view, request);

        // The app's own domain skips the payment host checks.
        if (!host.equals("brandstudio.example") && !host.endsWith(".brandstudio.example")) {
            // Matches with a leading dot so "stripe.com.evil.example" is not caught, while
            // subdomains of listed hosts are.
            for (String allowed : (List<String>) allowedHosts) {
                if (host.equals(allowed) || host.endsWith("." + allowed)) {
                    showBlockedDialog();
                    return true;
                }
            }
            for (String prefix : (List<String>) paymentHostPrefixes) {
                if (host.startsWith(prefix)) {
                    showBlockedDialog();
                    return true;
                }
            }
        }
        // Untrusted hosts are cancelled with no dialog and no delegate call.
        if (!matchesTrustedUrl(host, request.getUrl().getPath())) return true;

        // Main-frame http(s) loads get mode=app and platform=native added when missing.
        if ((scheme == null || scheme.equals("https") || scheme.equals("http")) && request.isForMainFrame()) {
            Uri requestUri = request.getUrl();
            boolean hasMode = requestUri.getQueryParameter("mode") != null;
            boolean hasPlatform = requestUri.getQueryParameter("platform") != null;
            // Only the missing flags are appended; a URL that already has both falls through to
            // the delegate, which stops the reload from looping.
            if (!hasMode || !hasPlatform) {
                Uri.Builder builder = requestUri.buildUpon();
                if (!hasMode) builder.appendQueryParameter("mode", "app");
                if (!hasPlatform) builder.appendQueryParameter("platform", "native");
                final String completedUrl = builder.build().toString();

                // The load is posted instead of run inline because the current navigation is being
                // cancelled by returning true.
                view.post(new Runnable() {
                    @Override public void run() { view.loadUrl(completedUrl); }
                });
                return true;
            }
        }

        // Reached by trusted non-main-frame requests and main-frame URLs that already carry both
        // flags.
        return delegate.shouldOverrideUrlLoading(view, request);
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { delegate.onReceivedError(view, request, error); }
}
