/*
 * Presenter for an email bind screen with two flows. bindEmailVerification checks the address with
 * the server and then has a code mailed. registerWithEmailPassword submits email, code and
 * password, and when the server returns an account it hands that account to UserManager and
 * broadcasts the result. Each server call first fetches a fresh token from TokenApi, so every step
 * is nested in the previous step's onSuccess and runs only if that step succeeded. The view
 * receives every outcome, and the activity supplies string resources and is passed on to
 * RequestParams and UserManager.
 */
package com.solrotra.sdk.oversea.na.module.user.email2;

import android.app.Activity;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.AccountParser;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.contract.bind.BindEmailPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.bind.BindEmailView;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;

/**
 * Holds no state beyond the two constructor arguments, so one instance can run both flows in any
 * order.
 */
public class EmailBindPresenter implements BindEmailPresenter{

    /**
     * Used to resolve the localized network-error string and passed to
     * RequestParams.registerEmailParams and UserManager.onLoginSuccess.
     */
    private Activity activity;

    /**
     * Receives every result of both flows; the presenter keeps it for its whole lifetime.
     */
    private BindEmailView view;

    public EmailBindPresenter(Activity activity, BindEmailView view){
        this.activity = activity;
        this.view = view;
    }

    /**
     * The lifecycle hooks are empty, and onStop cancels nothing, so callbacks of requests still in
     * flight will still reach the view.
     */
    @Override
    public void onStart() {
    }

    /**
     * Same chain as login by email code, but the bind check uses the purpose "bind". Every
     * failure, network or server, goes to onSendCodeFailed, so the view has a single error path.
     */
    @Override
    public void bindEmailVerification(final String email) {
        // Step one of four: get a token for the bind check. Its onStart is empty, so no loading
        // indicator appears yet.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token travels in the data field of the token response and is used only for
                // the verify post below.
                String token = responseData.getData();
                //先校验邮箱绑定
                HttpClient.getInstance().post(ApiEndpoints.VERIFY_EMAIL,
                        RequestParams.verifyEmailBindParams(email,token, "bind"),
                        new ApiCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                // Only code 200 lets the chain continue; any other code ends it
                                // with the server's own message.
                                if(responseData.getCode() == 200){

                                    //发送邮件验证码
                                    TokenApi.requestToken(new ApiCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                            // A second token is fetched rather than reusing the
                                            // first one, so the send-code post gets its own token.
                                            String token = responseData.getData();
                                            HttpClient.getInstance().post(ApiEndpoints.SEND_EMAIL_CODE,
                                                    RequestParams.sendEmailParams(email, token, "login"),
                                                    new ApiCallback() {
                                                        @Override
                                                        public void onStart() {
                                                            // This is the only showLoading in the chain, so the
                                                            // token and check steps run with no indicator shown.
                                                            view.showLoading();
                                                        }

                                                        @Override
                                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                                            // A sent code is reported through showMessage with
                                                            // the server's text; the view gets no dedicated
                                                            // success callback.
                                                            if(responseData.getCode() == 200){
                                                                view.showMessage(responseData.getMsg());
                                                            }else{
                                                                view.onSendCodeFailed(responseData.getMsg());
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            // A transport failure is logged with the exception
                                                            // and mapped to the localized network-error string,
                                                            // not to the exception text.
                                                            LogUtils.d("Login in email by verification. send email failure. exception -> "+throwable.toString());
                                                            view.onSendCodeFailed(
                                                                    activity.getString(
                                                                            ResourcesUtils.getResourcesID("rastar_sdk_network_exception", "string", activity)));
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            // Failure to get the second token is reported exactly
                                            // like a network failure of the check itself.
                                            LogUtils.d("Verify bind email fail when login by vcode. exception -> "+throwable.toString());
                                            view.onSendCodeFailed(
                                                    activity.getString(
                                                            ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                        }
                                    });
                                }else{
                                    // The check answered but refused the address, for example with
                                    // a non-200 code; the server message is shown and no code is
                                    // sent.
                                    view.onSendCodeFailed(responseData.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("Verify bind email fail when login by vcode. exception -> "+throwable.toString());
                                view.onSendCodeFailed(
                                        activity.getString(
                                                ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                            }
                        });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failure to get the first token stops the chain before any email request is
                // made.
                LogUtils.d("get Token Fail. exception -> "+throwable.toString());
                view.onSendCodeFailed(
                        activity.getString(
                                ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
            }
        });
    }

    /**
     * isLogin picks both the result code and the flag given to UserManager. For example, isLogin
     * false passes true to onLoginSuccess and notifies 2004 with the switch message, while isLogin
     * true passes false and notifies 2001.
     */
    @Override
    public void registerWithEmailPassword(final String email, final String code, final String password, final boolean isLogin) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
                // Loading is shown as soon as the token request starts, so the whole registration
                // runs under the indicator.
                view.showLoading();
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token from this response is used only for the register post.
                String token = responseData.getData();
                HttpClient.getInstance().post(ApiEndpoints.REGISTER_EMAIL_PASSWORD,
                        RequestParams.registerEmailParams(activity, token,email,code, password),
                        new ApiCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                if(responseData.getCode() == 200){
                                    // A 200 response can still fail here: if AccountParser returns
                                    // null, the server message is shown as an error and
                                    // UserManager is not called.
                                    AccountInfo account = AccountParser.parse(responseData);
                                    if (account != null) {
                                        // The order matters: the view first, then onLoginSuccess,
                                        // then notifyResult. Result listeners fire only after
                                        // UserManager has been handed the account.
                                        view.onSuccess();
                                        // 登录成功，或者切换账号成功，都交给UserManager 来处理
                                        UserManager.getInstance().onLoginSuccess(activity, account, UserManager.LOGIN_TYPE_EMAIL, !isLogin);

                                        String msg = isLogin ? "Login account with email password successfully." : "Switch account with email password successfully.";
                                        UserManager.getInstance().notifyResult(isLogin ? 2001 : 2004, msg, RequestParams.userResultJson(account));
                                    } else {
                                        view.showError(responseData.getMsg());
                                    }
                                }else {
                                    // Non-200 answers show the server message through showError,
                                    // the same path as an unparseable account.
                                    view.showError(responseData.getMsg());
                                }

                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // A network failure of the register post ends in showError with
                                // the localized network-error string.
                                LogUtils.d("Register account with email password failed. exception -> "+throwable.toString());
                                view.showError(
                                        activity.getString(
                                                ResourcesUtils.getResourcesID("rastar_sdk_network_exception","string", activity)));
                            }
                        });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A token failure gets the same log text and error message as a failed register
                // post, so the view cannot tell them apart.
                LogUtils.d("Register account with email password failed. exception -> "+throwable.toString());
                view.showError(
                        activity.getString(
                                ResourcesUtils.getResourcesID("rastar_sdk_network_exception","string", activity)));
            }
        });
    }

    /**
     * No cleanup is done; see onStart.
     */
    @Override
    public void onStop() {

    }


}
