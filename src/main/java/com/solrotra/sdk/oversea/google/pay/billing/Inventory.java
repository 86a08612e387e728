/*
 * Collects what a store query returned in two maps keyed by product id. The package-private add
 * methods fill them, and the public getters read details by id or return copies of what is owned.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store inventory query found: the purchases owned and the products' details.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    /**
     * Both maps are keyed by sku, so a second purchase or details entry for the same sku replaces
     * the earlier one.
     */
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Returns a fresh list, so callers can change it without touching the map; the order follows
     * HashMap iteration, not purchase order.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
