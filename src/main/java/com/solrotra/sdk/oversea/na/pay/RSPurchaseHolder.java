package com.solrotra.sdk.oversea.na.pay;

import android.support.annotation.NonNull;

import com.solrotra.sdk.oversea.na.pay.entry.RSPurchaseData;

/**
 * The store side of a {@link RSPurchaseDeliveryQueue}: it reads the store's purchases, hands them
 * to the queue for delivery and consumes them once the queue has delivered them.
 *
 * @param <T> the store's purchase type
 */
public interface RSPurchaseHolder<T> {

    /**
     * Reads the purchase's payload and passes it to
     * {@link RSPurchaseDeliveryQueue#doNotifyDelivery}.
     *
     * @param insightRefresh true when the pay flow the user is waiting on ends with this delivery
     */
    void doNotifyDelivery(@NonNull RSPurchaseData<T> purchaseData, boolean insightRefresh);

    /**
     * Consumes a delivered purchase at the store.
     */
    void consumeItem(RSPurchaseData<T> purchaseData);

    /**
     * Reads the purchases the store still holds.
     */
    void queryInventoryAsync();

    /**
     * Result of a delivery the pay flow waits on: 5001 when delivered, otherwise the failure code.
     */
    void onDeliveryResult(int code, String message, RSPurchaseData<T> purchaseData);
}
