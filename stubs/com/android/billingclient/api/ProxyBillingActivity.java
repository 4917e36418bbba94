// Stand-in for com.android.billingclient.api.ProxyBillingActivity (Google Play Billing): the library's
// purchase-flow screen. Nothing is sold here, so it closes at once with RESULT_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
