/*
 * Drives the email bind and change-bind screens, reporting each outcome to a BindEmailView. Every
 * operation first fetches a token through TokenApi and then posts one request with it; all results
 * arrive in asynchronous ApiCallback methods. Sending a code is a two-stage chain: VERIFY_EMAIL
 * checks the address, and only on reply code 200 is a second token fetched and SEND_EMAIL_CODE
 * posted. Bind and change-bind replies go through AccountParser, and a parsed AccountInfo reaches
 * UserManager.onBindSuccess before the view is told to finish. Every failure branch ends in
 * showError; the send path also calls resetVerifyCode(1) and the bind path resetVerifyCode(2).
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.impl;

import android.content.Context;
import android.os.Bundle;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail.BindEmailPresenter;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail.BindEmailView;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.AccountParser;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;

/**
 * Keeps no per-request state: each method builds its own nested callback chain, so overlapping
 * calls run independently and all report to the same view.
 */
public class EmailBindPresenter implements BindEmailPresenter {
    /**
     * Resolves the network-error string by resource name and is passed to
     * UserManager.onBindSuccess after a successful bind or change.
     */
    private Context context;
    /**
     * Every callback calls the view directly, so the view must still be usable whenever a request
     * completes, which can be well after the calling method returned.
     */
    private BindEmailView view;

    public EmailBindPresenter(Context context, BindEmailView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Empty body: there is nothing to clear, and requests already in flight still reach the view.
     */
    @Override
    public void reset() {

    }

    /**
     * Empty body: no request is cancelled here, so callbacks that are still pending keep calling
     * the view.
     */
    @Override
    public void release() {

    }

    /**
     * The email is checked first with the fixed action "bind". The type is forwarded unchanged to
     * the send-code request. Nothing is sent unless the check replies 200.
     */
    @Override
    public void sendBindCode(final String email, final String type) {
        // This first token is used only for the VERIFY_EMAIL post; the send stage fetches its own.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onSuccess(int code, ResponseData data) {
                // The token is the payload string of the token reply, read without looking at the
                // reply code.
                final String token = data.getData();
                // verify email is valid or not
                HttpClient.getInstance().post(
                        ApiEndpoints.VERIFY_EMAIL,
                        RequestParams.verifyEmailBindParams(
                                email, token, "bind"
                        ),
                        new ApiCallback() {

                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                // Any code other than 200 stops the chain here: the server message
                                // is shown, the verify-code control is reset with 1, and no code
                                // is sent.
                                if (data.getCode() == 200) {
                                    // A fresh token is requested for SEND_EMAIL_CODE instead of
                                    // reusing the one from the verify stage.
                                    TokenApi.requestToken(new ApiCallback() {
                                        @Override
                                        public void onSuccess(int code, ResponseData data) {
                                            // This local shadows the outer token and holds the
                                            // second token.
                                            String token = data.getData();
                                            // send email code by a specific type
                                            HttpClient.getInstance().post(
                                                    ApiEndpoints.SEND_EMAIL_CODE,
                                                    RequestParams.sendEmailParams(
                                                            email, token, type),
                                                    new ApiCallback() {
                                                        @Override
                                                        public void onSuccess(int code, ResponseData data) {
                                                            // A 200 reply shows the server text through
                                                            // showMessage; any other code goes to showError plus
                                                            // resetVerifyCode(1), as in every failure of this
                                                            // chain.
                                                            if (data.getCode() == 200) {
                                                                view.showMessage(data.getMsg());
                                                            } else {
                                                                view.showError(data.getMsg());
                                                                view.resetVerifyCode(1);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            LogUtils.d("send email failure. exception -> " + throwable.toString());
                                                            // The same resource as the other failure branches,
                                                            // resolved by id through getResourcesID and
                                                            // context.getString instead of
                                                            // ResourcesUtils.getString.
                                                            view.showError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                                                                    "string", context)));
                                                            view.resetVerifyCode(1);
                                                        }

                                                        @Override
                                                        public void onStart() {
                                                            // This is the only onStart in the send chain that
                                                            // shows loading, so the token and verify stages run
                                                            // without an indicator.
                                                            view.showLoading();
                                                        }

                                                    });

                                        }

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            // A failure to get the second token ends the chain
                                            // with the network message and reset 1, the same
                                            // result as a failure of the verify request.
                                            LogUtils.d("get Token Fail. exception -> " + throwable.toString());
                                            view.showError(ResourcesUtils.getString("rastar_sdk_network_exception", context));
                                            view.resetVerifyCode(1);
                                        }
                                    });

                                } else {
                                    view.showError(data.getMsg());
                                    view.resetVerifyCode(1);
                                }
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Reached when the VERIFY_EMAIL request itself fails, as opposed
                                // to a non-200 reply, which is handled in onSuccess above.
                                LogUtils.d("Verify bind email fail when bind or change bind email. exception -> " + throwable.toString());

                                view.showError(ResourcesUtils.getString("rastar_sdk_network_exception", context));

                                view.resetVerifyCode(1);
                            }
                        }
                );
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(Throwable throwable) {
                LogUtils.d("get Token Fail. exception -> " + throwable.toString());

                // A failure to fetch the first token produces the same error and reset as the
                // later stages, so the view cannot tell which stage failed.
                view.showError(ResourcesUtils.getString("rastar_sdk_network_exception", context));

                view.resetVerifyCode(1);
            }
        });

    }

    /**
     * One token fetch, then a BIND_ACCOUNT post with the email, code and password under
     * BIND_TYPE_EMAIL. Success requires both reply code 200 and a non-null AccountInfo.
     */
    @Override
    public void bindEmail(final String email, final String vcode, final String password) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onSuccess(int code, ResponseData data) {
                String token = data.getData();
                // The keys "email", "pwd" and "vcode" are read by RequestParams.bindParams, which
                // also receives the token and the email bind type.
                Bundle dataBundle = new Bundle();
                dataBundle.putString("email", email);
                dataBundle.putString("pwd", password);
                dataBundle.putString("vcode", vcode);
                // 4: email login type
                HttpClient.getInstance().post(
                        ApiEndpoints.BIND_ACCOUNT,
                        RequestParams.bindParams(
                                dataBundle, token, UserManager.BIND_TYPE_EMAIL),
                        new ApiCallback() {
                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                // show result like pass or fail
                                if (data.getCode() == 200) {
                                    // A 200 reply still counts as a failure if AccountParser
                                    // returns null.
                                    AccountInfo info = AccountParser.parse(data);
                                    if (info != null) {
                                        // UserManager is updated before the view finishes, so
                                        // account state is already stored when onBindSuccess runs.
                                        UserManager.getInstance().onBindSuccess(context, info, UserManager.BIND_TYPE_EMAIL);

                                        // callback current view to  finish
                                        view.onBindSuccess();
                                        // Returning here skips the error display and reset below,
                                        // which apply to every other reply.
                                        return;
                                    }
                                }
                                // Reached for any non-200 code and for a 200 whose body does not
                                // parse; both show the server message.
                                view.showError(data.getMsg());

                                // The bind path passes 2 to resetVerifyCode in each of its three
                                // failure branches, whereas the send-code path passes 1.
                                view.resetVerifyCode(2);
                            }

                            @Override
                            public void onStart() {
                                // Loading appears only once the bind request starts, not during
                                // the token fetch.
                                view.showLoading();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("binding email failure. exception -> " + throwable.toString());
                                view.showError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                                        "string", context)));
                                // A request failure is logged and shown with the resource message,
                                // then the control is reset with 2, matching the non-200 branch.
                                view.resetVerifyCode(2);

                            }
                        });
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(Throwable throwable) {
                // A token failure here is shown and reset with 2 but, unlike the other token
                // failures in this class, it is not logged.
                view.showError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                        "string", context)));
                view.resetVerifyCode(2);
            }
        });
    }

    /**
     * Same flow as bindEmail, but the bundle also carries the old address, and the request goes to
     * CHANGE_BIND_EMAIL through changeBindParams. No branch of this method calls resetVerifyCode.
     */
    @Override
    public void changeBindEmail(final String oldEmail, final String email, final String vcode, final String password) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onSuccess(int code, ResponseData data) {
                String token = data.getData();
                Bundle dataBundle = new Bundle();
                dataBundle.putString("email", email);
                dataBundle.putString("pwd", password);
                dataBundle.putString("vcode", vcode);
                // "old_email" is the only key that differs from the bundle built in bindEmail.
                dataBundle.putString("old_email", oldEmail);
                HttpClient.getInstance().post(
                        ApiEndpoints.CHANGE_BIND_EMAIL,
                        RequestParams.changeBindParams(dataBundle, token, UserManager.BIND_TYPE_EMAIL),
                        new ApiCallback() {
                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                // show result like pass or fail
                                if (data.getCode() == 200) {
                                    AccountInfo info = AccountParser.parse(data);
                                    if (info != null) {
                                        UserManager.getInstance().onBindSuccess(context, info, UserManager.BIND_TYPE_EMAIL);

                                        // callback current view to  finish
                                        view.onBindSuccess();
                                        return;
                                    }
                                }
                                // The non-200 or unparsed reply shows only the server message
                                // here; the verify-code control is left as it is.
                                view.showError(data.getMsg());
                            }

                            @Override
                            public void onStart() {
                                view.showLoading();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("binding email failure. exception -> " + throwable.toString());
                                // A request failure shows the resource message and stops; nothing
                                // else is updated.
                                view.showError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                                        "string", context)));


                            }
                        });
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(Throwable throwable) {
                LogUtils.d("get Token Fail. exception -> " + throwable.toString());
                // A token failure is logged and shown with ResourcesUtils.getString, the same text
                // as the request-failure branch.
                view.showError(ResourcesUtils.getString("rastar_sdk_network_exception", context));
            }
        });
    }
}
