// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing 4.x). It answers UNPAID: it
// connects, owns no purchases, knows no products and every purchase flow ends as cancelled by the user.
// Only a test's own call to the static test hooks may add product details, an owned purchase or the outcome
// of the next purchase flow; nothing in the app calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static Purchase testNextFlowPurchase;

    /** Test hook: product details that querySkuDetailsAsync then knows. */
    public static synchronized void setTestSkuDetails(List<SkuDetails> details) {
        testSkuDetails.clear();
        if (details != null) testSkuDetails.addAll(details);
    }

    /** Test hook: purchases that queryPurchasesAsync then reports as owned. */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        if (purchases != null) testPurchases.addAll(purchases);
    }

    /** Test hook: the purchase the next purchase flow reports (once), instead of a cancel. */
    public static synchronized void setTestNextFlowPurchase(Purchase purchase) {
        testNextFlowPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored: build here never requires it, whereas the library's 4.x build throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() { return ready; }

    /**
     * Becomes ready at once and always reports OK, with no service to bind;
     * onBillingServiceDisconnected is never called here.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    private BillingResult notReady() { return result(BillingResponseCode.SERVICE_DISCONNECTED); }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onSkuDetailsResponse(notReady(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : testSkuDetails)
                if (d.getType().equals(params.getSkuType()) && params.getSkusList().contains(d.getSku())) found.add(d);
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onQueryPurchasesResponse(notReady(), Collections.emptyList()));
            return;
        }
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(testPurchases);
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    /** Starts no real flow: the listener hears that the user cancelled (unless a test set the outcome). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return notReady();
        final Purchase outcome;
        synchronized (BillingClient.class) {
            outcome = testNextFlowPurchase;
            testNextFlowPurchase = null;
        }
        main.post(() -> {
            if (outcome == null) purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            else purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(outcome));
        });
        return result(BillingResponseCode.OK);
    }

    private static synchronized boolean owns(String purchaseToken) {
        for (Purchase p : testPurchases) if (p.getPurchaseToken().equals(purchaseToken)) return true;
        return false;
    }

    /**
     * A successful acknowledgement changes nothing: the purchase's JSON, and so isAcknowledged,
     * stays as it was, whereas the library's later queries report the purchase as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
            : owns(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Purchase p : testPurchases)
                    if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                        testPurchases.remove(p);
                        code = BillingResponseCode.OK;
                        break;
                    }
            }
        }
        final int finalCode = code;
        main.post(() -> listener.onConsumeResponse(result(finalCode), params.getPurchaseToken()));
    }
}
