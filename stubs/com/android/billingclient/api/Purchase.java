// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing 4.x): a purchase read from its
// original JSON. Only fields of plain strings, so Gson can store and restore it. c() is the name the code
// calls for the purchased SKU.
package com.android.billingclient.api;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers only the getters below; the library's Purchase also reports purchase time, package name,
 * quantity, auto-renewal and account identifiers.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    private JSONObject json() {
        try {
            return new JSONObject(originalJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONObject o = json();
        JSONArray ids = o.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        } else if (o.has("productId")) {
            skus.add(o.optString("productId"));
        }
        return skus;
    }

    /** The first purchased SKU, or "" when there is none. */
    public String c() {
        ArrayList<String> skus = getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    public String getPurchaseToken() {
        JSONObject o = json();
        return o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() { return json().optString("orderId"); }

    public int getPurchaseState() {
        return json().optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() { return json().optBoolean("acknowledged", true); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson);
    }

    @Override
    public int hashCode() { return originalJson.hashCode(); }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
