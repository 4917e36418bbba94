// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing 4.x): product details read from
// their JSON. b(), c(), d(), e() are the names the code calls for the introductory price, its micros, the price
// and its micros.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Accepts JSON without productId or type; the library's constructor throws
     * IllegalArgumentException when either is empty, so such details exist only with this stub.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSku() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getDescription() { return json.optString("description"); }

    public String getPrice() { return json.optString("price"); }

    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }

    public String getIntroductoryPrice() { return json.optString("introductoryPrice"); }

    public long getIntroductoryPriceAmountMicros() { return json.optLong("introductoryPriceAmountMicros"); }

    public int getIntroductoryPriceCycles() { return json.optInt("introductoryPriceCycles"); }

    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }

    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }

    public String b() { return getIntroductoryPrice(); }

    public long c() { return getIntroductoryPriceAmountMicros(); }

    public String d() { return getPrice(); }

    public long e() { return getPriceAmountMicros(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkuDetails && originalJson.equals(((SkuDetails) o).originalJson);
    }

    @Override
    public int hashCode() { return originalJson.hashCode(); }

    @Override
    public String toString() { return "SkuDetails: " + originalJson; }
}
