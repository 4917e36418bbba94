// Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing 4.x): what a purchase flow
// would buy, and the purchase it would replace.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String oldPurchaseToken;

    public SkuDetails getSkuDetails() { return skuDetails; }

    public String getOldPurchaseToken() { return oldPurchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) {
            params.oldPurchaseToken = update.oldPurchaseToken;
            return this;
        }

        /**
         * Returns the same object on every call, so setters called afterwards change params
         * already built; the library builds a new object each time.
         */
        public BillingFlowParams build() { return params; }
    }

    public static class SubscriptionUpdateParams {
        private String oldPurchaseToken;

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldSkuPurchaseToken(String token) {
                params.oldPurchaseToken = token;
                return this;
            }

            public SubscriptionUpdateParams build() { return params; }
        }
    }
}
