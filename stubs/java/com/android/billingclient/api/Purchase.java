// Stand-in for Google Play Billing Library `com.android.billingclient.api.Purchase`: a purchase
// as the store's JSON text plus its signature. Only these two fields are kept, so the object
// survives a Gson round-trip and every getter reads the JSON again.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONObject;

public class Purchase {

    private final String json;
    private final String signature;

    public Purchase(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return parse().optString("purchaseToken");
    }

    /**
     * 1 PURCHASED, 2 PENDING, as the JSON's "purchaseState" says.
     */
    public int getPurchaseState() {
        return parse().optInt("purchaseState", 0);
    }

    /**
     * The JSON's "orderId".
     */
    public String getOrderId() {
        return parse().optString("orderId");
    }

    String getProductId() {
        return parse().optString("productId");
    }

    private JSONObject parse() {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
