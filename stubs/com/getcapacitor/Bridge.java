// Stand-in for com.getcapacitor.Bridge (Capacitor): owns the app's real WebView, serves the web app bundled in
// assets/public at https://localhost/ (paths without a file fall back to index.html) and tells its
// WebViewListeners when a page has loaded.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Bridge {
    public static final String APP_URL = "https://localhost/";

    private final Activity context;
    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(Activity context, WebView webView) {
        this.context = context;
        this.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // No native plugins are exposed to the page here, unlike Capacitor's Bridge, which lets
        // the web app call its plugins through a JavaScript interface.
        webView.setWebViewClient(new BridgeWebViewClient());
    }

    public WebView getWebView() { return webView; }

    public Activity getActivity() { return context; }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    void loadApp() {
        webView.loadUrl(APP_URL);
    }

    private WebResourceResponse asset(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
        if (path.isEmpty() || !path.contains(".")) path = "index.html";
        try {
            InputStream in = context.getAssets().open("public/" + path);
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = ext.equals("js") ? "application/javascript" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", in);
        } catch (IOException e) {
            return null;
        }
    }

    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if ("localhost".equals(uri.getHost())) return asset(uri);
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageLoaded(view);
        }
    }
}
