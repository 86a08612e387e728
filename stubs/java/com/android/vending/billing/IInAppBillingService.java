/*
 * STAND-IN for the Google Play Store's in-app billing service interface (the store app's AIDL
 * "IInAppBillingService", billing API version 3), which the game reaches by binding to the store.
 * The store can't be had here; this interface mirrors the service calls IabHelper makes, and
 * PlayStoreBillingService answers them.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Response codes: 0 OK, 1 user canceled, 3 billing unavailable, 4 item unavailable, 5 developer
 * error, 6 error, 7 item already owned, 8 item not owned. Bundle keys as in billing API 3.
 */
public interface IInAppBillingService {

    /**
     * Unlike the store's AIDL interface, whose calls declare RemoteException, this stub's methods
     * throw no checked exception, so its callers need no catch for it.
     */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /**
     * @param skusBundle "ITEM_ID_LIST": the product ids
     * @return "RESPONSE_CODE", and "DETAILS_LIST" (product JSON texts) when it is 0
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    /**
     * getBuyIntent and the start of its purchase screen for a result, in one call.
     *
     * @return the getBuyIntent response code; when 0 the store's purchase screen is open and
     * answers through the activity's onActivityResult(requestCode, ...) with "RESPONSE_CODE",
     * "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE"
     */
    int launchBuyIntent(Activity activity, int requestCode, int apiVersion, String packageName, String sku,
                        String type, String developerPayload);

    /**
     * @return "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN"
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
