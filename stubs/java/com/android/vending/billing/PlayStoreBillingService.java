/*
 * STAND-IN for the Google Play Store app's in-app billing service and its purchase screen. It
 * keeps the purchases it sold, in memory, until they are consumed (buying an owned product
 * answers 7). Its purchase screen answers unpaid (user canceled: RESULT_CANCELED, response 1)
 * unless a test's own call to approveNextPurchase() approved the next purchase (or
 * approveNextPurchaseWithPayload(), a purchase whose developer payload came back damaged). Signatures are a
 * SHA-256 digest of the purchase data in place of the store's RSA signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayStoreBillingService implements IInAppBillingService {

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final PlayStoreBillingService INSTANCE = new PlayStoreBillingService();

    private static boolean approveNext = false;
    private static String damagedPayload;

    /**
     * Purchases sold and not yet consumed, by purchase token.
     */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private long orderNumber = 1000;

    private PlayStoreBillingService() {
    }

    /**
     * Stands in for binding to the store's billing service.
     */
    public static IInAppBillingService bind(Context context) {
        // Returns the one shared instance at once and ignores the context, whereas the real store
        // service is reached through bindService and a ServiceConnection that connects later.
        return INSTANCE;
    }

    /**
     * Test hook: the user pays the next purchase on the purchase screen.
     */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /**
     * Test hook: the user pays the next purchase, and the store hands it back with this developer
     * payload in place of the game's.
     */
    public static synchronized void approveNextPurchaseWithPayload(String developerPayload) {
        approveNext = true;
        damagedPayload = developerPayload;
    }

    private static synchronized String takePayload(String developerPayload) {
        String payload = damagedPayload == null ? developerPayload : damagedPayload;
        damagedPayload = null;
        return payload;
    }

    private static synchronized boolean takeApproval() {
        boolean approved = approveNext;
        approveNext = false;
        return approved;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 3 for the "subs" type too, whereas the real Play Store billing service supports
        // subscriptions where the device has them.
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!ITEM_TYPE_INAPP.equals(type) || skus == null) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        // every product the game asks for is on sale; its price is set in the store's console
        ArrayList<String> details = new ArrayList<>();
        // The real service returns details only for products defined in the console, and each
        // carries price fields such as "price"; here every requested SKU comes back, titled by its
        // own name and with no price.
        try {
            for (String sku : skus) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                        .put("description", sku).toString());
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", 6);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized int launchBuyIntent(final Activity activity, final int requestCode, int apiVersion, final String packageName,
                                            final String sku, String type, final String developerPayload) {
        if (!ITEM_TYPE_INAPP.equals(type)) {
            return 3;
        }
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId")) && packageName.equals(purchase.optString("packageName"))) {
                return 7;
            }
        }
        // the purchase screen answers after it opened, as an activity result
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                int resultCode;
                if (takeApproval()) {
                    String purchaseData = sell(packageName, sku, takePayload(developerPayload));
                    data.putExtra("RESPONSE_CODE", 0);
                    data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                    data.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData));
                    resultCode = Activity.RESULT_OK;
                } else {
                    data.putExtra("RESPONSE_CODE", 1);
                    resultCode = Activity.RESULT_CANCELED;
                }
                deliverResult(activity, requestCode, resultCode, data);
            }
        });
        return 0;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (JSONObject purchase : owned.values()) {
                if (packageName.equals(purchase.optString("packageName"))) {
                    skus.add(purchase.optString("productId"));
                    purchases.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        // Always answers one page with a null continuation token, whereas the real service may
        // return a continuation token when the user owns many products.
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        JSONObject purchase = owned.get(purchaseToken);
        if (purchase == null || !packageName.equals(purchase.optString("packageName"))) {
            return 8;
        }
        owned.remove(purchaseToken);
        return 0;
    }

    private synchronized String sell(String packageName, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            orderNumber++;
            purchase.put("orderId", "GPA.3300-0000-0000-" + orderNumber)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, purchase);
        return purchase.toString();
    }

    private static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the screen's result to the activity that started it, as the system does.
     */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Calls the activity's onActivityResult directly through reflection from a main-looper
            // post, whereas the real store hands back a PendingIntent from getBuyIntent and the
            // system delivers the result from its own purchase activity.
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("purchase screen result not delivered", e);
        }
    }
}
