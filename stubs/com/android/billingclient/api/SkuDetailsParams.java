// Stand-in for com.android.billingclient.api.SkuDetailsParams (Google Play Billing 4.x): SKU type and SKU ids to query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList = new ArrayList<>();

    public String getSkuType() { return skuType; }

    public List<String> getSkusList() { return skusList; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        /**
         * Unlike the library, build here does not reject a missing SKU type or SKU list.
         */
        public SkuDetailsParams build() { return params; }
    }
}
