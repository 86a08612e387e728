/*
 * Runs in-game purchases. pay checks that the core SDK is initialized and the float flag is set,
 * blocks repeat calls for a short time, fetches a token, then posts a create-order request built
 * from the PayInfo, the account and device data. The server reply picks the route. A channel-only
 * config hands the order to that channel's PAY module, and a decoded device entry with a fixed id
 * and an rs_url opens a web PayDialog. Every other reply goes to the GOOGLE PAY module. Results
 * reach the game through a RastarCallback kept in a shared field, which every later async step
 * reads when its response arrives.
 */
package com.solrotra.sdk.oversea.na.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.library.utils.DeviceUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.StringUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.framework.view.TipsDialog;
import com.solrotra.sdk.oversea.na.framework.view.debug.DebugDialog;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.pay.dialog.PayDialog;
import com.solrotra.sdk.oversea.na.module.pay.analyze.PayAnalyzer;
import com.solrotra.sdk.oversea.na.module.pay.entity.OrderData;
import com.solrotra.sdk.oversea.na.module.pay.entity.PayInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPayManager extends RSAbsPay {
    private static final String LOG_TAG = "RastarSdkPay: ";
    private static SdkPayManager instance;

    private SdkPayManager() {
    }

    /**
     * Locks on the class object on every call, so concurrent first calls still produce a single
     * instance; after dispose clears it, the next call builds a fresh instance with a new handler
     * and a cleared busy flag.
     */
    public static SdkPayManager getInstance() {
        synchronized (SdkPayManager.class) {
            if (null == instance) {
                instance = new SdkPayManager();
            }
        }
        return instance;
    }

    /**
     * Set by each pay call that passes the init and login checks, and read by the token, order and
     * routing callbacks when they run; a newer pay call therefore replaces the callback that an
     * earlier in-flight order will report to.
     */
    private RastarCallback callback;

    public long lastPayTime = 0;

    /**
     * 支付是否进行中
     */
    private boolean payInProgress = false;

    /**
     * Starts the PayAnalyzer singleton; the activity and callback arguments are not used.
     */
    public void startAnalytics(Activity activity, RastarCallback callback) {
        PayAnalyzer.getInstance().start();
    }

    /**
     * 发起支付
     * 创建订单，打开支付界面。
     */
    @Override
    public void pay(@NonNull final Activity activity, @NonNull final PayInfo payInfo, RastarCallback callback) {
        // Result codes used across this class: 1004 when the SDK is not initialized, 5004 when a
        // payment is already under way, and 5002 for login, token, order and routing failures.
        // Both early checks return before the callback field is stored, so the previous callback
        // stays in place when one of them rejects.
        if (!CoreSdkManager.getInstance().isInitialized()) {
            LogUtils.d("user pay fail. sdk not int.");
            if (null != callback) {
                callback.onResult(new RastarResult(1004, null, "please init first."));
            }
            return;
        }

        // A false floatEnabled flag is treated as not logged in and answered with 5002.
        if (!CoreSdkManager.getInstance().floatEnabled) {
            LogUtils.d("user pay fail. sdk not login.");
            if (null != callback) {
                callback.onResult(new RastarResult(5002, null, "please login first."));
            }
            return;
        }

        this.callback = callback;

        // The labeled block lets the busy case leave with break done, skipping every later step of
        // the method.
        done:
        {
            // A second pay within the busy window is refused with 5004 and sends no token request.
            if (payInProgress) {
                if (null != callback) {
                    callback.onResult(new RastarResult(5004, null, "please try again later."));
                }
                break done;
            }

            payInProgress = true;

            // Only this timer clears the busy flag, and it does so 3000 ms after the call, not
            // when the order finishes. A pay made 3 s later therefore starts even if the first
            // order is still running, and without this post the flag would stay true for good.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    payInProgress = false;
                }
            }, 3000);

            TokenApi.requestToken(new ApiCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int status, ResponseData responseData) {
                    // A null or empty token ends the flow with 5002, so createOrder only ever runs
                    // with a non-empty token.
                    String token = responseData.getData();

                    if (StringUtils.isEmpty(token)) {
                        if (SdkPayManager.this.callback != null) {
                            SdkPayManager.this.callback.onResult(new RastarResult(5002, null, "Get token failed"));
                        }

                        return;
                    }

                    createOrder(activity, payInfo, token);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (SdkPayManager.this.callback != null) {
                        SdkPayManager.this.callback.onResult(new RastarResult(5002, null, throwable.getMessage()));
                    }

                    // Token request failures are also tracked as error_pay, while the empty-token
                    // case above is reported to the game but not tracked.
                    TrackManager.getInstance().trackError("error_pay", throwable.toString());
                }
            });
        }
    }

    /**
     * 资源销毁
     */
    @Override
    public void dispose() {
        PayAnalyzer.getInstance().stop();
        // Clearing the singleton lets the next getInstance call build a new one; code that still
        // holds the old reference keeps using that object.
        instance = null;
    }

    /**
     * 补发
     */
    @Override
    public void notifySupplementDelivery() {
        // Each key in the PAY core map is looked up as a PAY module and asked to redeliver its own
        // pending purchases; keys with no registered module are skipped without a result.
        Map<String, ?> map = CoreSdkManager.getInstance().getCoresByInnerKey("PAY");
        Set<String> keys = map.keySet();
        for (String key : keys) {
            RSAbsPay rastarSdkPay = (RSAbsPay) ModuleRegistry.getModule(key, "PAY");
            if (null != rastarSdkPay) {
                rastarSdkPay.notifySupplementDelivery();
            }
        }
    }

    /**
     * 创建订单
     */
    private void createOrder(final Activity activity, final PayInfo payInfo, String token) {
        HashMap<String, String> orderParams = buildOrderParams(activity, payInfo, token);
        HttpClient.getInstance().post(ApiEndpoints.CREATE_ORDER, orderParams, new ApiCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int status, final ResponseData data) {

                // Code 1524 shows a prompt dialog with the server message. The failure callback
                // and the error tracking fire only when the user clicks the dialog, so the game
                // gets no result until then.
                if (1524 == data.getCode()) {
                    TipsDialog.showTipsDialog(activity, ResourcesUtils.getString("rastar_sdk_prompt", activity), data.getMsg(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.onResult(new RastarResult(5002, null, data.getMsg()));
                                    }
                                    TrackManager.getInstance().trackError("error_pay", data.getMsg());
                                }
                            });
                    return;
                }

                // Any other code besides 200 fails at once: the game gets 5002, the error is
                // tracked, and a debug dialog shows the code and message, for example "code :
                // 500,\nmsg : ...".
                if (data.getCode() != 200) {
                    if (callback != null) {
                        callback.onResult(new RastarResult(5002, null, data.getMsg()));
                    }
                    TrackManager.getInstance().trackError("error_pay", data.getMsg());
                    DebugDialog.showDebugDialog(activity, "error_pay", String.format("code : %d,\nmsg : %s", data.getCode(), data.getMsg()));
                    return;
                }

                final OrderData orderData;
                try {
                    // Gson returns null instead of throwing when the data string is null or empty,
                    // which the null check below handles.
                    orderData = new Gson().fromJson(data.getData(), OrderData.class);
                } catch (JsonSyntaxException e) {
                    LogUtils.d(LOG_TAG, "handle create order data exception -> " + e.toString());
                    if (callback != null) {
                        callback.onResult(new RastarResult(5002, null, "create order data parse exception."));
                    }
                    e.printStackTrace();
                    return;
                }

                // A null order ends the flow here without calling the callback.
                if (null == orderData) {
                    return;
                }

                SDKChannelConfig channelConfig = CoreSdkManager.getInstance().getChannelConfig();
                // A channel-only config takes priority over both the web and the Google route; a
                // missing pay_operation_mode extra is passed on as -1.
                if (null != channelConfig && channelConfig.isOnlyChannelPay()) {
                    payByChannel(activity, channelConfig.getChannelName(), payInfo.getGoodsName(), payInfo.getMoney(), orderData,
                            payInfo.getIntExtra("pay_operation_mode", -1),
                            callback);
                    return;
                }

                // The web route needs the decoded device JSON to carry a non-empty id and rs_url,
                // with the id equal to the fixed value below. Anything else, including a
                // JSONException while parsing, falls through to the Google route.
                String device = orderData.getDevice();
                if (!TextUtils.isEmpty(device)) {
                    String trueDevice = SDKUtils.decodeSpecial(device);
                    LogUtils.d(LOG_TAG, "create order. trueDevice --> " + trueDevice);
                    try {
                        JSONObject obj = new JSONObject(trueDevice);
                        String id = obj.optString("id", "");
                        String rsUrl = obj.optString("rs_url", "");
                        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(rsUrl)) {
                            // a matching id switches to the web payment page at rs_url
                            if (id.equals("0FGX3kuc")) {
                                Map<String, String> tradeData = orderData.getTrade_data();
                                // buildPayUrl also adds showTitlebar=1 into the order's trade data
                                // map itself.
                                final String payUrl = buildPayUrl(activity, rsUrl, tradeData);
                                // The dialog is built and shown through runOnMainThread, and the
                                // float ball is hidden while it is open.
                                CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PayDialog payDialog = new PayDialog(activity);
                                        payDialog.setOrderInfo(orderData.getCch_data().getProduct_id(), orderData.getR_order_no(), payUrl,
                                                orderData.getCch_data().getNotify_url(), orderData.getCch_data().getCheck_bills_url(),
                                                payInfo.getGoodsName(), payInfo.getMoney(), payInfo.getCurrency(), callback);

                                        if (payDialog.isShowing()) {
                                            payDialog.dismiss();
                                        }

                                        payDialog.show();
                                        FloatManager.getInstance().hideFlowBall();
                                    }
                                });
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Fallback route: the server's product id, order number and notify URL from
                // cch_data are combined with the game's goods name and amount.
                payWithGoogle(activity, orderData.getCch_data().getProduct_id(), payInfo.getGoodsName(),
                        orderData.getR_order_no(), payInfo.getMoney(), orderData.getCch_data().getNotify_url());
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogUtils.d(LOG_TAG, "create order fail -> " + throwable.toString());
                if (callback != null) {
                    callback.onResult(new RastarResult(5002, null, throwable.toString()));
                }

                TrackManager.getInstance().trackError("error_pay", throwable.toString());
            }
        });
    }

    /**
     * Repackages the order into a new PayInfo in which goodsDesc carries the product id and
     * orderExt carries ext, which createOrder fills with the notify URL. If no GOOGLE PAY module
     * is registered, the result is 5002. The module's pay runs through runOnMainThread and reports
     * to the stored callback field.
     */
    public void payWithGoogle(final Activity activity, String prodId, String prodName, String orderId,
                              String money, String ext) {
        final RSAbsPay googlePay = (RSAbsPay) ModuleRegistry.getModule("GOOGLE", "PAY");
        if (null == googlePay) {
            if (callback != null) {
                callback.onResult(new RastarResult(5002, null, "Google in-app billing not available!"));
            }
            return;
        }

        final PayInfo payInfo = new PayInfo();
        payInfo.setGoodsDesc(prodId);
        payInfo.setGoodsName(prodName);
        payInfo.setOrderId(orderId);
        payInfo.setMoney(money);
        payInfo.setOrderExt(ext);

        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                googlePay.pay(activity, payInfo, callback);
            }
        });
    }

    /**
     * Uses the same field mapping as payWithGoogle plus the pay_operation_mode extra. It calls the
     * channel module on the current thread, whereas payWithGoogle posts its call through
     * runOnMainThread. An unregistered channel yields 5002 naming the channel, such as "xyz
     * channel payment not supported".
     */
    private void payByChannel(Activity activity, String channel, String goodsName, String money,
                              OrderData orderData, int operationMode, RastarCallback callback) {
        final RSAbsPay channelPay = (RSAbsPay) ModuleRegistry.getModule(channel, "PAY");
        if (null == channelPay) {
            if (null != callback) {
                callback.onResult(new RastarResult(5002, null, String.format("%s channel payment not supported", channel)));
            }
            return;
        }

        PayInfo payInfo = new PayInfo();
        payInfo.setGoodsDesc(orderData.getCch_data().getProduct_id());
        payInfo.setGoodsName(goodsName);
        payInfo.setOrderId(orderData.getR_order_no());
        payInfo.setMoney(money);
        payInfo.setOrderExt(orderData.getCch_data().getNotify_url());
        payInfo.putIntExtra("pay_operation_mode", operationMode);

        channelPay.pay(activity, payInfo, callback);
    }

    /**
     * Every value is a string. Timestamp, channel, app and md ids and the SDK version come from
     * the core SDK, role and server fields come from the game's PayInfo, and device fields come
     * from the device utilities.
     */
    private HashMap<String, String> buildOrderParams(Context context, PayInfo payInfo, String token) {
        HashMap<String, String> orderParams = new HashMap<>();
        orderParams.put("tm", String.valueOf(SDKUtils.getTimeStamp()));
        orderParams.put("cch_id", CoreSdkManager.getInstance().getCCHID());
        orderParams.put("app_id", CoreSdkManager.getInstance().getAppID());
        orderParams.put("md_id", CoreSdkManager.getInstance().getMDID());
        orderParams.put("sys_language", SDKUtils.getLanguageCode());
        orderParams.put("time_zone", SDKUtils.getTimeZoneID());
        orderParams.put("device_id", SDKUtils.getDeviceId(context));
        orderParams.put("sdk_ver", CoreSdkManager.getInstance().getSDKVersion());
        orderParams.put("token", token);
        orderParams.put("role_id", payInfo.getRoleId());
        orderParams.put("role_name", payInfo.getRoleName());
        orderParams.put("role_level", payInfo.getRoleLevel());
        orderParams.put("server_id", payInfo.getServerId());
        orderParams.put("server_name", payInfo.getServerName());
        AccountInfo account = CoreSdkManager.getInstance().getCurrentAccountInfo();
        // With no current account, access_token is sent as an empty string rather than left out.
        orderParams.put("access_token", account == null ? "" : account.getAccess_token());
        orderParams.put("order_amt", payInfo.getMoney());
        orderParams.put("app_order_no", payInfo.getOrderId());
        orderParams.put("app_subject", payInfo.getGoodsName());
        orderParams.put("app_ext", payInfo.getOrderExt());
        orderParams.put("currency", payInfo.getCurrency());
        orderParams.put("device_brand", Build.BRAND);
        orderParams.put("device_model", DeviceUtils.getModel());
        orderParams.put("os", "android");
        orderParams.put("android_id", DeviceUtils.getAndroidID(context));
        // cch_pay_data is always sent, and always empty.
        orderParams.put("cch_pay_data", "");
        // ad_id comes from the rs_sdk_config preferences and is added only when non-empty, so the
        // key is absent from the request otherwise.
        String adId = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
        if (!TextUtils.isEmpty(adId)) {
            orderParams.put("ad_id", adId);
        }

        return orderParams;
    }

    /**
     * Picks the separator from whether the URL already has a query. For example, "pay/index" with
     * {showTitlebar=1} gives "pay/index?showTitlebar=1", while "pay/index?a=2" gives
     * "pay/index?a=2&showTitlebar=1".
     */
    private String buildPayUrl(Context context, String url, Map<String, String> entity) {
        entity.put("showTitlebar", "1");
        String params = toQueryString(entity);
        String payUrl;
        if (url.contains("?")) {
            payUrl = url + "&" + params;
        } else {
            payUrl = url + "?" + params;
        }
        LogUtils.d(LOG_TAG, "payUrl --> " + payUrl);
        return payUrl;
    }

    /**
     * Appends "key=value&" for each entry in the map's iteration order, then deletes the last
     * character. For example, {a=1, showTitlebar=1} builds "a=1&showTitlebar=1&" and returns
     * "a=1&showTitlebar=1". A null map returns null.
     */
    private String toQueryString(Map<String, String> params) {
        String queryStr = null;
        if (params != null) {
            StringBuilder builder = new StringBuilder();
            Set<Map.Entry<String, String>> sets = params.entrySet();
            String key, value;
            for (Map.Entry<String, String> entry : sets) {
                key = entry.getKey();
                value = entry.getValue();
                builder.append(key).append("=").append(value).append("&");
            }
            builder.replace(builder.length() - 1, builder.length(), "");
            queryStr = builder.toString();
        }

        return queryStr;
    }

    /**
     * Bound to the looper of whichever thread first constructs the instance, and used only for the
     * 3-second busy reset in pay.
     */
    private final Handler handler = new Handler(Looper.myLooper());
}
