// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing): listener interface.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
