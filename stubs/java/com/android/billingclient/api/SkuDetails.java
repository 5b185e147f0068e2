// Stand-in for Google Play Billing Library `com.android.billingclient.api.SkuDetails`: one
// product's details as the JSON text the store sends ({"productId","type","price","title",...}).
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;

    public SkuDetails(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    String getSku() {
        try {
            return new JSONObject(originalJson).optString("productId");
        } catch (Exception e) {
            return "";
        }
    }
}
