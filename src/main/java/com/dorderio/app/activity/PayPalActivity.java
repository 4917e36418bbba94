/*
 * Runs a PayPal checkout inside a web view. onCreate requires the argReason extra, enables
 * JavaScript, wide viewport, DOM storage and database storage, installs a plain chrome client and
 * a PayPalWebViewClient bound to this activity, and then starts the checkout load.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.internal.Intrinsics;

import n.PayPalWebViewClient;
import n.PayPalWebViewClientKt;

public final class PayPalActivity extends ToolbarActivity {
    public String reason;

    /**
     * Static accessor that throws Kotlin's uninitialized-property exception while reason is still
     * null, which is the case before onCreate has run.
     */
    public static final String getReason(PayPalActivity payPalActivity) {
        String str = payPalActivity.reason;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("reason");
        throw null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("argReason");
        // A missing argReason extra fails here, before the web view is set up.
        Intrinsics.checkNotNull(stringExtra);
        this.reason = stringExtra;
        View viewFindViewById = findViewById(com.dorderio.menus.R.id.wv);
        Intrinsics.checkExpressionValueIsNotNull(viewFindViewById, "findViewById(id)");
        WebView webView = (WebView) viewFindViewById;
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "webView.settings");
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Both clients are installed before the load call, so the first page load already goes
        // through them.
        webView.setWebViewClient(new PayPalWebViewClient(this));
        PayPalWebViewClientKt.loadPayPalCheckout(this, webView);
    }

    @Override
    public int getLayoutId() {
        return com.dorderio.menus.R.layout.fragment_webview;
    }
}
