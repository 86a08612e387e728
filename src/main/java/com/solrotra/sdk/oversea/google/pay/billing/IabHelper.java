/*
 * Keeps the billing connection as a small state machine. startSetup binds and checks support.
 * launchPurchaseFlow, the inventory queries and consumeAsync then each require setupDone and claim
 * the single asyncOperation slot, which handleActivityResult or the posted task frees again. Work
 * is posted to a main-looper Handler, so service calls and callbacks run in post order. dispose
 * drops the service and pending listener and sets disposed: later calls throw, and queued tasks
 * skip their callbacks.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.solrotra.sdk.library.utils.LogUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (billing API 3, one-time products). One asynchronous
 * operation runs at a time; starting another meanwhile throws {@link IabException}. Every
 * asynchronous call answers its listener on the main thread.
 */
public class IabHelper {

    /**
     * Codes returned by the billing service; the negative IABHELPER codes below are defined here
     * for failures found locally, and both kinds share one int space in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Version passed on every service call and checked at setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Written by setup and dispose; true only after the service bound and reported one-time
     * products supported.
     */
    public boolean setupDone = false;

    private final Context context;
    /**
     * Every asynchronous step is posted here, so it runs on the main looper whatever thread the
     * caller is on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    /**
     * Stops a second startSetup from posting another bind while one is queued.
     */
    private boolean setupStarted = false;
    private boolean disposed = false;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";
    /**
     * The asynchronous operation under way, "" for none.
     */
    private String asyncOperation = "";

    /**
     * requestCode and purchaseListener describe the one purchase awaiting handleActivityResult; a
     * non-null purchaseListener means a purchase is pending.
     */
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // Using the application context means the helper holds no Activity; its package is the one
        // whose products are bought and queried.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /**
     * Connects to the store's billing service and checks it sells one-time products. Only one
     * setup runs at a time; a call made while one is under way is dropped, the running one answers.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        // Setting up again after success throws, while a call made during a queued setup returns
        // without ever calling its own listener.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        if (setupStarted) {
            logDebug("Setup already under way.");
            return;
        }
        setupStarted = true;
        logDebug("Starting in-app billing setup.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a failed setup can be retried with a new startSetup call.
                setupStarted = false;
                // A dispose before the task ran means no bind and no callback.
                if (disposed) {
                    return;
                }
                service = PlayStoreBillingService.bind(context);
                // A null binding reports BILLING_UNAVAILABLE (3) and leaves setupDone false.
                if (null == service) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                // Any non-OK answer is passed on unchanged as the setup result code.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // setupDone is set before the listener runs, so the listener can start a query or
                // purchase at once.
                setupDone = true;
                logDebug("In-app billing version 3 supported for " + context.getPackageName());
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        // Queued tasks check disposed and skip their listeners. Clearing purchaseListener makes a
        // later handleActivityResult return false.
        setupDone = false;
        setupStarted = false;
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for the product; the result comes through
     * {@link #handleActivityResult} with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener,
                                   String payload) throws IabException {
        // Order matters: disposed, then setup, then the async slot, so an IllegalStateException is
        // thrown before the slot is claimed and nothing needs undoing.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        int response = service.launchBuyIntent(activity, requestCode, API_VERSION, context.getPackageName(), sku,
                ITEM_TYPE_INAPP, payload);
        // On failure the slot is freed at once and the listener is answered through a post, so it
        // never runs inside this call.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Unable to buy item, Error response: " + getResponseDesc(response));
            flagEndAsync();
            answerPurchase(listener, new IabResult(response, "Unable to buy item"), null);
            return;
        }
        // Stored only on success; the slot stays held until handleActivityResult frees it.
        this.requestCode = requestCode;
        this.purchaseListener = listener;
    }

    /**
     * Reads the purchase screen's result.
     *
     * @return false when the request code is not the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, leaves the slot and listener
        // untouched, so other activity results can go to other handlers.
        if (requestCode != this.requestCode || null == purchaseListener) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Listener and slot are cleared before any callback, so the listener can start a consume
        // or another purchase from inside onPurchaseFinished.
        purchaseListener = null;
        flagEndAsync();

        if (null == data) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK (0), so the outcome then rests on resultCode
        // alone.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Case order: success needs both RESULT_OK and response 0. A non-zero response wins over
        // resultCode. Response 0 with RESULT_CANCELED is a user cancel (-1005). Anything else,
        // e.g. a custom resultCode with response 0, gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (null == purchaseData || null == dataSignature) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Unparsable purchase JSON gives BAD_RESPONSE (-1002) and no purchase.
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // Unlike answerPurchase, these callbacks run directly on the thread that called
            // handleActivityResult.
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase failed. Response: " + getResponseDesc(responseCode));
            listener.onPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(OnInventoryQueryListener listener) throws IabException {
        // Purchases only: no product details and no extra products.
        queryInventoryWithDetailsAsync(false, null, null, listener);
    }

    /**
     * Reads the purchases the store holds and, when querySkuDetails is set, the details of those
     * products and of moreItemSkus. Subscriptions are not sold (setup checks one-time products
     * only), so moreSubsSkus is not asked for.
     */
    public void queryInventoryWithDetailsAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                               List<String> moreSubsSkus, final OnInventoryQueryListener listener)
            throws IabException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // This slot name is what a clashing call's IabException message shows.
        flagStartAsync("refresh inventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Each step runs only when the one before returned OK; e.g. purchases OK but
                    // details failing with 4 gives result code 4 and an inventory already holding
                    // the purchases.
                    int response = queryPurchases(inventory);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    } else if (querySkuDetails && (response = querySkuDetails(inventory, moreItemSkus)) != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying prices of items).");
                    } else {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The slot is freed on every path, JSON errors included, before the listener runs,
                // so the listener may start the next operation.
                flagEndAsync();
                // The inventory is passed on every non-disposed path, only partly filled when a
                // step failed.
                if (!disposed) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // A missing or empty token never reaches the service and gives -1007.
                String token = purchase.getToken();
                if (null == token || token.isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
                    // Any non-OK code from the service becomes the result code; the purchase is
                    // passed back either way, so the listener knows which one it was.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                }
                flagEndAsync();
                if (!disposed) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private int queryPurchases(Inventory inventory) throws JSONException {
        // null asks for the first page; the loop follows INAPP_CONTINUATION_TOKEN until it is null
        // or empty, adding every page to the same inventory.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            // A failing page ends the query with its code, leaving the purchases of earlier pages
            // in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (null == purchaseDataList || null == signatureList) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Data and signature lists are paired by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (null != continueToken && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws JSONException {
        // Owned products come first, then each extra product not already listed, so each is asked
        // for once; e.g. owned [a] and extra [a, b] asks for [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus());
        if (null != moreSkus) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask for, the result is success and the service is not called.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        // A missing DETAILS_LIST with an OK or absent code is still a failure, reported as
        // BAD_RESPONSE (-1002).
        if (null == detailsList) {
            int response = getResponseCodeFromBundle(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // An absent or non-numeric RESPONSE_CODE is read as OK; Number covers both Integer and
        // Long values.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    /**
     * Posting makes the answer asynchronous, and it is dropped if dispose runs before the post
     * does.
     */
    private void answerPurchase(final OnPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onPurchaseFinished(result, purchase);
                }
            }
        });
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Illegal state for operation (" + operation + "): IAB helper is not set up.");
        }
    }

    /**
     * synchronized makes checking and claiming the slot one step; "" means free, so an operation
     * name has to be non-empty to hold it.
     */
    private synchronized void flagStartAsync(String operation) throws IabException {
        if (!asyncOperation.isEmpty()) {
            throw new IabException(new IabResult(IABHELPER_UNKNOWN_ERROR, "Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress."));
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        // Freeing an already free slot does no harm, so a repeated end call never throws.
        asyncOperation = "";
    }

    private void logDebug(String msg) {
        if (debugLog) {
            // The tag is joined to the message with no separator and logged at debug level under
            // LogUtils's global tag.
            LogUtils.d(debugTag + msg);
        }
    }

    /**
     * @return a readable name of a response code
     */
    static String getResponseDesc(int code) {
        // Unlisted codes keep their number, e.g. -1 gives "-1:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN:
                return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            default:
                return code + ":Unknown";
        }
    }

    /**
     * Thrown when an operation can't start, e.g. while another asynchronous operation runs.
     */
    public static class IabException extends Exception {

        public IabException(IabResult result) {
            // Only the message is kept; the catcher can't read the result's response code from
            // this exception.
            super(result.getMessage());
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);

        /**
         * The connection to the billing service dropped before setup finished.
         */
        void onSetupInterrupted();
    }

    public interface OnInventoryQueryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
