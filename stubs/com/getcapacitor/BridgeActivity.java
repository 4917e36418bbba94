// Stand-in for com.getcapacitor.BridgeActivity (Capacitor): a screen that hosts a real android.webkit.WebView
// through its Bridge and loads the bundled web app. It extends android.app.Activity (the real one extends
// AppCompatActivity; its callers need no more).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        bridge.loadApp();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.getWebView().destroy();
        super.onDestroy();
    }
}
