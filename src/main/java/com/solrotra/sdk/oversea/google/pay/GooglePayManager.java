/*
 * Runs Google in-app billing through one shared manager instance. pay checks that Play services
 * are available, stores the order fields, and then either launches the purchase flow on the UI
 * thread or first runs billing setup, whose success callback launches it. Results from purchases,
 * inventory queries and consumes go into a persisted delivery queue. That queue calls back into
 * doNotifyDelivery, consumeItem and onDeliveryResult through the holder interface. The
 * payInProgress flag links these paths: it refuses a second pay, decides whether setup launches a
 * purchase or only queries pending purchases, and lets finishPay answer the caller only for a
 * started flow. init must run before dispose or any queue path, because purchaseQueue is used
 * there without null checks.
 */
package com.solrotra.sdk.oversea.google.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrotra.sdk.library.utils.AppUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.google.pay.billing.IabBroadcastReceiver;
import com.solrotra.sdk.oversea.google.pay.billing.IabHelper;
import com.solrotra.sdk.oversea.google.pay.billing.IabResult;
import com.solrotra.sdk.oversea.google.pay.billing.Inventory;
import com.solrotra.sdk.oversea.google.pay.billing.Purchase;
import com.solrotra.sdk.oversea.google.pay.billing.SkuDetails;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManagerImpl;
import com.solrotra.sdk.oversea.na.framework.utils.InternalAPI;
import com.solrotra.sdk.oversea.na.module.pay.entity.PayInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.pay.RSAbsPay;
import com.solrotra.sdk.oversea.na.pay.RSPurchaseDeliveryQueue;
import com.solrotra.sdk.oversea.na.pay.RSPurchaseHolder;
import com.solrotra.sdk.oversea.na.pay.entry.RSPayloadData;
import com.solrotra.sdk.oversea.na.pay.entry.RSPurchaseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the pay implementation and as the purchase holder that the delivery queue calls back
 * into, so the queue and this class call each other in both directions.
 */
final class GooglePayManager extends RSAbsPay implements RSPurchaseHolder<Purchase> {

    private static final String LOG_TAG = "GG iab-billing : ";
    /**
     * The package name fills the placeholder, so a package "com.example.app" gives the file
     * "pay/.com.example.app_google_iab_data" for the queue's persisted data.
     */
    private static final String IAB_DATA_FILE_FORMAT = "pay/.%s_google_iab_data";
    private static final String queueStorageKey = "rs_purchase_queue_data_2";
    private static final String purchaseStorageKey = "rs_purchase_data";
    /**
     * The same code is passed to the purchase flow and registered with the callback manager in
     * init, so the activity result comes back to this class's handler.
     */
    private static final int billingRequestCode = RSCallbackManagerImpl.RequestCodeOffset.GGIabBilling.toRequestCode();
    /**
     * Created lazily in getInstance under the class lock; init and pay then mutate this one
     * object.
     */
    private static GooglePayManager instance;

    private Activity activity;
    private RastarCallback callback;
    /**
     * 订单id
     */
    private String orderId;
    /**
     * 产品Id
     */
    private String goodsDesc;
    /**
     * 产品名称
     */
    private String goodsName;
    /**
     * pay money amount
     */
    private String money;
    /**
     * notify url sent with the purchase payload
     */
    private String orderExt;
    /**
     * when user start pay.
     * avoiding multiple payment requests
     */
    private boolean payInProgress = false;
    /**
     * Set only in queryInventoryAsync and cleared on every exit of queryInventoryListener or when
     * the async call throws, so overlapping requests are skipped silently.
     */
    private boolean inventoryQueryInProgress = false;
    /**
     * Set to null by dispose; the async listeners test for null to notice disposal that happened
     * while a request was pending.
     */
    private IabHelper iabHelper;
    private RSPurchaseDeliveryQueue<Purchase> purchaseQueue;
    /**
     * Created on the first successful setup; the null check there keeps a second setup from
     * creating another one.
     */
    private IabBroadcastReceiver broadcastReceiver;

    private GooglePayManager() {

    }

    /**
     * Lazy singleton; every caller shares the fields below, including the current order and flags.
     */
    static GooglePayManager getInstance() {
        synchronized (GooglePayManager.class) {
            if (null == instance) {
                instance = new GooglePayManager();
            }
            return instance;
        }
    }

    /**
     * Replaces the activity and callback on each call and builds a new queue and helper. Billing
     * setup itself is deferred until pay or notifySupplementDelivery needs it.
     */
    void init(Activity activity, RastarCallback callback) {
        this.activity = activity;
        this.callback = callback;
        String iabDataFile = String.format(IAB_DATA_FILE_FORMAT, AppUtils.getAppPackageName(activity));
        // The anonymous TypeToken subclass captures the generic Purchase type, so the queue can
        // deserialize its stored entries as Purchase objects.
        purchaseQueue = new RSPurchaseDeliveryQueue<>(activity, this, iabDataFile, queueStorageKey, purchaseStorageKey, new TypeToken<Purchase>() {
        }.getType());
        // Loads purchases persisted by an earlier dispose, so later inventory queries and
        // deliveries can include them.
        purchaseQueue.readFromStorage();
        //创建 IabHelper
        iabHelper = new IabHelper(activity);
        iabHelper.enableDebugLogging(InternalAPI.isDebugStatus(), LOG_TAG);

        // 注册回调
        RSCallbackManager.getInstance().registerCallbackImpl(billingRequestCode, new RSCallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // Returning true claims the result. The flow ball is shown again after the
                // purchase screen returns.
                LogUtils.d(LOG_TAG + "handleActivityResult.");
                iabHelper.handleActivityResult(billingRequestCode, resultCode, data);
                InternalAPI.showFlowBall();
                return true;
            }
        });
    }

    @Override
    public void pay(@NonNull Activity activity, @NonNull PayInfo payInfo, RastarCallback callback) {
        if (null == this.activity) {
            this.activity = activity;
        }
        this.callback = callback;

        if (isBillingServiceAvailable(activity)) {
            // The order fields come straight from payInfo. Note that goodsDesc is later used as
            // the SKU handed to the purchase flow.
            startPurchase(payInfo.getGoodsDesc(), payInfo.getGoodsName(), payInfo.getOrderId(), payInfo.getMoney(), payInfo.getOrderExt());
        } else {
            payInProgress = true; // a flow that ends at once: finishPay answers only a started flow
            finishPay(5002, "Google iab billing service not available.", null);
            InternalAPI.trackingErrorLog2RS("error_pay", "Google iab billing service not available.");
        }
    }

    @Override
    public void dispose() {
        LogUtils.d(LOG_TAG + "dispose");
        purchaseQueue.writeToStorage();
        if (null != broadcastReceiver) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (Exception ignored) {
            }
        }
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            // Nulling the helper is what the pending listeners check to abandon their work.
            iabHelper = null;
        }
    }

    @Override
    public boolean isBillingServiceAvailable(Context context) {
        return (null != context)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Does nothing when there is no helper or setup is already done. On success it registers the
     * update receiver once, then launches the pending purchase if a pay flow is waiting, otherwise
     * it queries pending purchases.
     */
    private void startBillingSetup() {
        if (null != iabHelper && !iabHelper.setupDone) {
            iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    // finishPay answers the caller only if a pay flow is running. A setup started
                    // by notifySupplementDelivery fails without a callback but still clears the
                    // order fields.
                    if (result.isFailure()) {
                        LogUtils.d(LOG_TAG + "Problem setting up in-app billing.");
                        finishPay(5002, "Problem setting up in-app billing.", null);
                        InternalAPI.trackingErrorLog2RS("error_pay", "Problem setting up in-app billing--" + result.toString());
                        return;
                    }

                    // The helper can be disposed while setup is running asynchronously.
                    if (null == iabHelper) {
                        finishPay(5002, "Pay failed internal error: IabHelper not startup.", null);
                        return;
                    }

                    // Dynamically register for broadcast messages about updated purchases.
                    if (broadcastReceiver == null) {
                        broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.BroadcastListener() {
                            @Override
                            public void receivedBroadcast() {
                                LogUtils.d(LOG_TAG + "Received broadcast notification. Querying inventory.");
                                try {
                                    LogUtils.d(LOG_TAG + "Do process of query purchase.");
                                    // This runs the query directly, without the
                                    // inventoryQueryInProgress guard, so a broadcast during
                                    // another async operation only logs the thrown exception.
                                    iabHelper.queryInventoryAsync(queryInventoryListener);
                                } catch (IabHelper.IabException e) {
                                    LogUtils.d(LOG_TAG + "Error querying inventory. Another async operation in progress.");
                                }
                            }
                        });
                        // When no activity is set, the receiver is created but never registered,
                        // and dispose's unregister then fails and is ignored.
                        if (activity != null) {
                            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                            activity.registerReceiver(broadcastReceiver, broadcastFilter);
                        }
                    }

                    LogUtils.d(LOG_TAG + "Google iab-billing Setup successful. ");
                    // The purchase is launched on the UI thread because the setup callback may
                    // arrive on another thread.
                    if (payInProgress) {
                        LogUtils.d(LOG_TAG + "Do process of launch purchase.");
                        InternalAPI.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                launchPurchaseFlow();
                            }
                        });
                    } else {
                        LogUtils.d(LOG_TAG + "Do process of query purchase.");
                        purchaseQueue.queryInventory(false);
                    }
                }

                @Override
                public void onSetupInterrupted() {
                    // retry the setup while a pay flow is waiting for it
                    if (payInProgress) {
                        startBillingSetup();
                    }
                }
            });
        }
    }

    private void startPurchase(@NonNull String goodsDesc, @NonNull String goodsName, @NonNull String orderId, @NonNull String money, @NonNull String orderExt) {

        // A call made during a running flow is answered with 5004 through finishPay; no second
        // purchase is started.
        if (payInProgress) {
            finishPay(5004, "Pay failed: another pay flow is dealing", null);
        } else {
            // The flag is set before setup starts, because the setup callback reads it to decide
            // whether to launch the purchase.
            payInProgress = true;

            this.goodsDesc = goodsDesc;
            this.goodsName = goodsName;
            this.orderId = orderId;
            this.money = money;
            this.orderExt = orderExt;

            // If setup is already done the purchase launches at once; otherwise startBillingSetup
            // launches it from its success callback.
            if (null != iabHelper && iabHelper.setupDone) {
                InternalAPI.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        launchPurchaseFlow();
                    }
                });
            } else {
                startBillingSetup();
            }

        }
    }

    @Override
    public void doNotifyDelivery(@NonNull RSPurchaseData<Purchase> purchaseData, boolean insightRefresh) {

        // The developer payload is the string built by buildPayload at launch and stored with the
        // purchase, so it carries the uid and order fields back.
        Purchase pData = purchaseData.getPurchaseData();

        RSPayloadData payloadData;
        try {
            payloadData = new Gson().fromJson(pData.getDeveloperPayload(), RSPayloadData.class);
        } catch (JsonSyntaxException e) {
            // A payload that cannot be parsed ends the flow with 5007 and never reaches the queue,
            // so that purchase is not delivered on this path.
            finishPay(5007, "Pay failed: notify delivery failed, developer payload data error.", null);
            return;
        }

        purchaseQueue.doNotifyDelivery(purchaseData, payloadData, pData.getOriginalJson(), pData.getSignature(), insightRefresh);
    }

    @Override
    public void consumeItem(RSPurchaseData<Purchase> rsPurchaseData) {
        // Does nothing unless setup is done. Only a busy helper, shown by IabException, ends the
        // flow with 5006.
        try {
            if (iabHelper != null && iabHelper.setupDone) {
                iabHelper.consumeAsync(rsPurchaseData.getPurchaseData(), consumeFinishedListener);
            }
        } catch (IabHelper.IabException e) {
            LogUtils.d(LOG_TAG + "Error consuming purchase. Another async operation in progress.");
            finishPay(5006, "Pay failed: consume item failed.", null);
        }
    }

    /**
     * Launches the Google Play purchase flow for the current order.
     */
    private void launchPurchaseFlow() {

        // The account uid goes into the payload, so without a logged-in account the flow ends with
        // 5002 before Play is contacted.
        AccountInfo accountInfo = InternalAPI.getCurrentAccountInfo();
        if (null == accountInfo) {
            LogUtils.e(LOG_TAG + "Account info is null. please login again");
            finishPay(5002, "Account info is null. please login again", null);
            return;
        }
        String payload = buildPayload(accountInfo.getUserDetail().getUid(), orderId, money, goodsDesc, goodsName, orderExt);
        try {
            // goodsDesc is passed as the SKU here. Both catch blocks end the flow with 5004.
            iabHelper.launchPurchaseFlow(activity, goodsDesc, billingRequestCode, purchaseFinishedListener, payload);
        } catch (IabHelper.IabException e) {
            LogUtils.d(LOG_TAG + "Error launching purchase flow. Another async operation in progress.");
            finishPay(5004, "Operation busy, please try later.", null);
        } catch (Exception e) {
            finishPay(5004, "Operation busy, please try later.", null);
        }
    }

    @Override
    public void notifySupplementDelivery() {
        // When billing is ready, pending purchases are queried through the queue at once.
        // Otherwise setup runs, and its success path queries the inventory when no pay flow is
        // waiting.
        if (null != iabHelper && iabHelper.setupDone && null != purchaseQueue) {
            purchaseQueue.queryInventory(false);
        } else {
            if (null != broadcastReceiver) {
                try {
                    activity.unregisterReceiver(broadcastReceiver);
                } catch (Exception ignored) {
                }
            }
            startBillingSetup();
        }
    }

    @Override
    public void queryInventoryAsync() {
        // The guard flag is set before the async call; a thrown IabException resets it, so a later
        // call can try again.
        if (null != iabHelper && iabHelper.setupDone && !inventoryQueryInProgress) {
            inventoryQueryInProgress = true;
            try {
                LogUtils.d(LOG_TAG + "Do process of query purchase.");
                iabHelper.queryInventoryAsync(queryInventoryListener);
            } catch (IabHelper.IabException e) {
                LogUtils.d(LOG_TAG + "Error querying inventory. Another async operation in progress.");
                inventoryQueryInProgress = false;
            }
        }
    }

    /**
     * goodsDesc arrives as productId and orderExt as notifyUrl. doNotifyDelivery parses the
     * toString result back into RSPayloadData, so both sides must agree on that format.
     */
    private String buildPayload(@NonNull String uid, @NonNull String orderNo, @NonNull String orderAmt, @NonNull String productId, @NonNull String productName, @NonNull String notifyUrl) {
        RSPayloadData payloadData = new RSPayloadData();
        payloadData.setUid(uid);
        payloadData.setOrder_no(orderNo);
        payloadData.setOrder_amt(orderAmt);
        payloadData.setProduct_id(productId);
        payloadData.setProduct_name(productName);
        payloadData.setNotify_url(notifyUrl);

        return payloadData.toString();
    }

    /**
     * clear data and callback when pay end.
     */
    private void finishPay(int code, final String desc, String extra) {
        // The caller is answered at most once per flow because the flag is cleared first. The
        // order fields are cleared and order status is queried on every call, even when no flow is
        // running.
        if (payInProgress) {
            payInProgress = false;
            if (null != callback) {
                InternalAPI.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread, so callers receive the result there whichever
                        // thread finished billing.
                        callback.onResult(new RastarResult(code, extra, desc));
                    }
                });
            }
        }
        orderId = null;
        goodsDesc = null;
        goodsName = null;
        money = null;

        InternalAPI.queryOrderStatus();
    }

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    private IabHelper.OnInventoryQueryListener queryInventoryListener = new IabHelper.OnInventoryQueryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Every exit clears the query flag and calls notifyAllDeliveryDelay, so queued
            // deliveries go ahead even when the query fails, finds nothing, or the helper was
            // disposed.
            LogUtils.d(LOG_TAG + "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                inventoryQueryInProgress = false;
                purchaseQueue.notifyAllDeliveryDelay();
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                LogUtils.d(LOG_TAG + "Failed to query inventory: " + result);
                inventoryQueryInProgress = false;
                purchaseQueue.notifyAllDeliveryDelay();
                return;
            }
            LogUtils.d(LOG_TAG + "Query inventory was successful.");
            LogUtils.d(LOG_TAG + "Do the process of verify purchase.");
            List<Purchase> list = inventory.getAllPurchases();
            LogUtils.d(LOG_TAG + "Query inventory purchases size -> " + list.size());
            if (list.isEmpty()) {
                inventoryQueryInProgress = false;
                purchaseQueue.notifyAllDeliveryDelay();
                return;
            }
            // Each owned purchase is wrapped with its own order id and SKU, the same shape the
            // purchase and consume listeners use, before being added to the queue.
            List<RSPurchaseData<Purchase>> list1 = new ArrayList<>();
            for (Purchase purchase : list) {
                list1.add(new RSPurchaseData<>(purchase, purchase.getOrderId(), purchase.getSku()));
            }
            purchaseQueue.inQueue(list1);
            purchaseQueue.notifyAllDeliveryDelay();
            inventoryQueryInProgress = false;
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtils.d(LOG_TAG + "Purchase finished: " + result + ", purchase: " + purchase);

            // A null helper means dispose ran while the purchase screen was open.
            if (iabHelper == null) {
                finishPay(5002, "Pay failed internal error: IabHelper not startup.", null);
                return;
            }

            if (result.isFailure()) {
                // Failures whose response matches no case below keep 5002.
                int code = 5002;
                String info;

                switch (result.getResponse()) {
                    // Responses -1005 and 1 are both reported as a user cancel with 5003. While a
                    // flow is running, any queued purchase for the same SKU in goodsDesc is passed
                    // to notifyDelivery again.
                    case -1005:
                    case 1: {
                        info = "Google in-app billing purchase user canceled.";
                        code = 5003;
                        if (payInProgress) {
                            List<RSPurchaseData<Purchase>> list = purchaseQueue.getPurchaseByProductId(goodsDesc);
                            for (RSPurchaseData<Purchase> p : list) {
                                purchaseQueue.notifyDelivery(p, false, true);
                            }
                        }
                        break;
                    }
                    // Response 7 is reported with 5004. It also re-queries the inventory through
                    // the queue, so the already owned item is picked up for delivery.
                    case 7: {
                        info = "Google in-app billing purchase busy, item already owned";
                        code = 5004;
                        if (payInProgress) {
                            List<RSPurchaseData<Purchase>> list = purchaseQueue.getPurchaseByProductId(goodsDesc);
                            for (RSPurchaseData<Purchase> p : list) {
                                purchaseQueue.notifyDelivery(p, false, true);
                            }
                        }
                        purchaseQueue.queryInventory(false);
                        InternalAPI.trackingErrorLog2RS("error_pay", "Google in-app billing purchase busy, item already owned");
                        break;
                    }
                    default: {
                        info = "Google in-app billing purchase error: " + result.getMessage();
                        InternalAPI.trackingErrorLog2RS("error_pay", info);
                        InternalAPI.showDebugDialog(activity, "error_pay", info);
                        break;
                    }
                }
                LogUtils.d(LOG_TAG + "Error purchasing: " + result);

                finishPay(code, info, null);
                return;
            } else {
                LogUtils.d(LOG_TAG + "Purchase successful.");
                // On success the purchase is queued before delivery, so it stays in the queue if
                // delivery fails. The flow is finished later in onDeliveryResult, not here.
                RSPurchaseData<Purchase> data = new RSPurchaseData<>(purchase, purchase.getOrderId(), purchase.getSku());
                purchaseQueue.inQueue(data);
                doNotifyDelivery(data, true);
            }
        }
    };


    //用于消费型商品
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // The inventory is re-queried whether or not consumption succeeded; only a successful
            // consume marks the queued entry as consumed.
            LogUtils.d(LOG_TAG + "Consumption finished. Purchase: " + purchase + ", result: " + result);


            if (result.isSuccess()) {
                purchaseQueue.setConsumed(new RSPurchaseData<Purchase>(purchase, purchase.getOrderId(), purchase.getSku()), true);
                LogUtils.d(LOG_TAG + "consume successful.");
            } else {
                LogUtils.d(LOG_TAG + "Error consuming: " + result);
            }
            purchaseQueue.queryInventory(true);
            LogUtils.d(LOG_TAG + "End the process of consumption.");
        }
    };

    /**
     * Queries the details of a single SKU. It returns 200 with the details as JSON, or a null
     * extra when the SKU is unknown, and 400 when the query fails or the helper is busy.
     */
    private void queryProductInfo(final String sku, final RastarCallback callback) {
        try {
            iabHelper.queryInventoryWithDetailsAsync(true, Collections.singletonList(sku), null, new IabHelper.OnInventoryQueryListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        SkuDetails skuDetails = inventory.getSkuDetails(sku);
                        if (null != callback) {
                            callback.onResult(new RastarResult(200, null == skuDetails ? null : new Gson().toJson(skuDetails), "Query inventory success."));
                        }
                    } else {
                        if (null != callback) {
                            callback.onResult(new RastarResult(400, null, "Query inventory failed: " + result.getResponse() + " - " + result.getMessage()));
                        }
                    }
                }
            });
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onResult(new RastarResult(400, null, "Query inventory failed with exception: " + e.getMessage()));
            }
        }
    }

    @Override
    public void onDeliveryResult(int code, String messgae, RSPurchaseData<Purchase> purchaseData) {
        if (code != 5001) {
            finishPay(5007, "Pay failed: notify delivery failed.", null);
            if (payInProgress) {
                InternalAPI.trackingErrorLog2RS("error_pay", "Google Pay failed: notify delivery failed: " + purchaseData);
            }
        } else {
            finishPay(5001, "Pay successfully.", null);
        }
    }


}
