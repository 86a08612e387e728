/*
 * Loads an order's web pay page in a full-screen dialog and turns how that page ends into exactly
 * one answer on the caller's RastarCallback. setOrderInfo must be called first, since it stores
 * the order, resets the per-order flags and loads the url; the WebViewClient then checks each
 * navigation for the result path. A success page sets checking, fetches a token, then posts the
 * order number and token to the check url; finishCheck tracks the purchase when paid, answers and
 * closes. checking and resultSent are shared by the page handler, the network callbacks and the
 * dismiss listener, and decide which of them answers.
 */
package com.solrotra.sdk.oversea.na.module.pay.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.StringUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The web pay page of an order, full screen. The page ends on
 * ".../pay/web/result?order_no=..&status=success|cancel": cancel answers 5003; success is checked
 * with the server at the order's check_bills_url and answers 5001 when the order is paid, else
 * 5002. Closing the page first answers 5003. The float ball shows again when the dialog closes.
 */
public class PayDialog extends Dialog {

    private static final String LOG_TAG = "PayDialog : ";

    private final TextView titleView;
    private final WebView webView;
    private String orderNo;
    private String checkBillsUrl;
    private String money;
    private String currency;
    private RastarCallback callback;
    /**
     * The page reported success and the server check is under way; closing now leaves the answer
     * to the check.
     */
    private boolean checking = false;
    /**
     * Set by the first sendResult of an order, so later ones do nothing; for example a cancel page
     * answers 5003, and the 5003 its dismiss would send is then dropped.
     */
    private boolean resultSent = false;

    @SuppressLint("SetJavaScriptEnabled")
    public PayDialog(Activity activity) {
        // Full-screen theme without a title bar, so the pay page fills the screen and the layout's
        // own text view shows the title.
        super(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_pay_dialog", activity));
        titleView = (TextView) findViewById(ResourcesUtils.getID("rs_pay_title_tv", activity));
        webView = (WebView) findViewById(ResourcesUtils.getID("rs_pay_wv", activity));
        findViewById(ResourcesUtils.getID("rs_pay_close_btn", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Both overloads route to handleUrl, since the system calls the string form on older
        // platform versions and the request form on newer ones.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close, whatever caused it, so the float ball comes back in each
                // case.
                FloatManager.getInstance().showFlowBall();
                // While a server check is running, the check gives the answer and the close says
                // nothing; otherwise a close counts as a cancel, which resultSent drops if an
                // answer already went out.
                if (!checking) {
                    sendResult(5003, "Web pay canceled.");
                }
            }
        });
    }

    /**
     * The product id and the notify url are the server's business (the web page pays the order and
     * the server delivers it); the dialog shows the goods name, checks the order and reports the
     * revenue in money and currency.
     */
    public void setOrderInfo(String productId, String orderNo, String payUrl, String notifyUrl, String checkBillsUrl,
                             String goodsName, String money, String currency, RastarCallback callback) {
        this.orderNo = orderNo;
        this.checkBillsUrl = checkBillsUrl;
        this.money = money;
        this.currency = currency;
        this.callback = callback;
        // Resetting both flags lets one dialog serve a new order; without it, resultSent left true
        // from the last order would silence every answer.
        checking = false;
        resultSent = false;
        titleView.setText(goodsName);
        LogUtils.d(LOG_TAG + "load " + payUrl);
        webView.loadUrl(payUrl);
    }

    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Every other page, including a url with no path, loads normally; only a path ending in
        // the result path is handled here, whatever its host.
        if (null == path || !path.endsWith(ApiEndpoints.PATH_PAY_WEB_RESULT)) {
            return false;
        }
        LogUtils.d(LOG_TAG + "pay page result " + url);
        // Any status other than success, including a missing one, is taken as cancel: it answers
        // 5003 and closes, and resultSent drops the listener's second 5003.
        if ("success".equals(uri.getQueryParameter("status"))) {
            checkBills();
        } else {
            sendResult(5003, "Web pay canceled.");
            dismiss();
        }
        // true keeps the WebView from loading the result page itself.
        return true;
    }

    /**
     * Asks the server whether the order is paid.
     */
    private void checkBills() {
        // A second success navigation while a check is running is ignored, so the server is asked
        // once per check.
        if (checking) {
            return;
        }
        checking = true;
        // Two requests run in turn, first the token and then the bills check that carries it; a
        // failure of either, or an empty token, answers 5002.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, ResponseData data) {
                String token = data.getData();
                if (StringUtils.isEmpty(token)) {
                    finishCheck(5002, "Get token failed");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("order_no", orderNo);
                params.put("token", token);
                HttpClient.getInstance().post(checkBillsUrl, params, new ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, ResponseData data) {
                        // Paid only when the answer code is 200 and its data is JSON whose status
                        // is paid; for example, data {"status":"unpaid"} gives 5002 with the
                        // server's message.
                        if (200 == data.getCode() && "paid".equals(statusOf(data.getData()))) {
                            finishCheck(5001, "Pay successfully.");
                        } else {
                            finishCheck(5002, data.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        finishCheck(5002, throwable.toString());
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                finishCheck(5002, throwable.toString());
            }
        });
    }

    /**
     * Returns the status field of the data JSON, or an empty string when the data is empty, is not
     * JSON or has no status; the caller treats an empty string as not paid.
     */
    private String statusOf(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            return new JSONObject(data).optString("status", "");
        } catch (JSONException e) {
            return "";
        }
    }

    private void finishCheck(int code, String message) {
        // Cleared before dismiss so the dismiss listener does not skip; its 5003 is then dropped
        // by resultSent, because the answer here goes out first.
        checking = false;
        if (5001 == code) {
            // Revenue is tracked only for a paid order, with the money and currency strings
            // exactly as setOrderInfo received them.
            TrackManager.getInstance().trackPurchase(money, currency);
        }
        sendResult(code, message);
        // If the user closed the page during the check, the dialog is already gone and only the
        // answer is sent.
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * The callback gets one answer per order.
     */
    private void sendResult(int code, String message) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        LogUtils.d(LOG_TAG + "pay result " + code + " " + message);
        // A null callback still marks the order as answered, so later results stay silent.
        if (null != callback) {
            callback.onResult(new RastarResult(code, null, message));
        }
    }
}
