/*
 * Parses one purchase JSON string from the store into fixed fields, while keeping the raw string
 * and its signature unchanged alongside them. Only some of the parsed fields have getters.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, read from the purchase data the store signed (its original JSON).
 */
public class Purchase {

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The raw string is kept as given rather than rebuilt from the parsed fields, so it stays
        // byte-for-byte what the signature was made over.
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor, so no half-built Purchase
        // exists. Missing keys instead give "" for strings and 0 for numbers, through the opt
        // getters.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken"; with neither key present, the token
        // is the empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
