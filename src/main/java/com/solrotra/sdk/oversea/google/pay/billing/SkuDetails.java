/*
 * Parses one store product JSON into string fields. Only the sku is readable here, and Inventory
 * uses it as its map key.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (serialised with Gson for the game).
 */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Malformed JSON throws JSONException; absent keys become empty strings through optString
        // rather than failing.
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        // This key uses an underscore, unlike productId; a misspelt key silently yields an empty
        // string instead of an error.
        this.priceCurrencyCode = o.optString("price_currency_code");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }
}
