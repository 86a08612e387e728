/*
 * Immutable wrapper pairing the store's purchase object with two ids: the queue keys entries by
 * orderId and matches products by productId.
 */
package com.solrotra.sdk.oversea.na.pay.entry;

/**
 * A store purchase with the order id and product id the delivery queue keys it by.
 *
 * @param <T> the store's purchase type
 */
public class RSPurchaseData<T> {

    private final T purchaseData;
    private final String orderId;
    private final String productId;

    public RSPurchaseData(T purchaseData, String orderId, String productId) {
        this.purchaseData = purchaseData;
        this.orderId = orderId;
        this.productId = productId;
    }

    public T getPurchaseData() {
        return purchaseData;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        // Embeds the purchase's own toString, so the queue's logs show whatever T prints.
        return "RSPurchaseData{orderId='" + orderId + "', productId='" + productId + "', purchase=" + purchaseData + "}";
    }
}
