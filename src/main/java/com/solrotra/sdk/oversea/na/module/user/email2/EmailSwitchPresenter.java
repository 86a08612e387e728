/*
 * Presenter for email account switching. The password and code switches build a Bundle and
 * delegate the whole request to UserManager.accountLogin. When the result comes back they update
 * the view and re-notify listeners with a code chosen from isLogin. loginByEmailVerification does
 * not log in; it runs the token, bind check, token, send-code chain so that the user gets a code
 * to type. The code switch can then be called with that code.
 */
package com.solrotra.sdk.oversea.na.module.user.email2;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.contract.login.EmailLoginPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.login.EmailLoginView;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;

/**
 *
 * 切换账号
 * 1. 邮箱密码切换
 * 2. 邮箱验证码切换
 *
 */

public class EmailSwitchPresenter implements EmailLoginPresenter{

    /**
     * Passed to UserManager.accountLogin and used to resolve the localized network-error string.
     */
    private Activity activity;

    /**
     * Receives loading, success, error and send-code results from all three flows.
     */
    private EmailLoginView view;

    public EmailSwitchPresenter(Activity activity, EmailLoginView view){
        this.activity = activity;
        this.view = view;
    }

    /**
     * Unlike the token chains, this flow makes no HTTP call itself; UserManager.accountLogin does
     * the request and answers through RastarCallback.
     */
    @Override
    public void switchAccountWithEmailPassword(String email, String password, final boolean isLogin) {
        // The Bundle keys email and pwd are what accountLogin receives for this login type; the
        // code switch uses code in place of pwd.
        Bundle entries = new Bundle();
        entries.putString("email", email);
        entries.putString("pwd", password);

        // Loading is shown before the request goes out. Nothing here hides it again; the only
        // follow-up is onSuccess or showError.
        view.showLoading();
        UserManager.getInstance().accountLogin(activity, UserManager.BIND_TYPE_EMAIL, entries, isLogin, new RastarCallback() {
            @Override
            public void onResult(@NonNull RastarResult rastarResult) {
                // Either success code is accepted whatever isLogin is, and the code notified
                // afterwards comes from isLogin alone. For example, a 2004 result with isLogin
                // true is re-notified as 2001 with the same message and data.
                if(2001 == rastarResult.code || 2004 == rastarResult.code){
                    //切换成功
                    view.onSuccess();
                    // notify the login/switch result
                    UserManager.getInstance().notifyResult(isLogin?2001:2004, rastarResult.msg, rastarResult.data);

                    LogUtils.d("Switch account with email pwd success.");
                }else{
                    //切换失败
                    LogUtils.d((isLogin?"Switch account with email pwd failed: ":"Switch account with email pwd failed: ")+rastarResult.msg);
                    // Any other result code shows the result message as an error.
                    view.showError(rastarResult.msg);
                }
            }
        });
    }

    /**
     * Same flow as the password switch, but the Bundle carries the mailed code instead of a
     * password.
     */
    @Override
    public void switchAccountWithEmailCode(String email, String code, final boolean isLogin) {
        Bundle entries = new Bundle();
        entries.putString("email", email);
        entries.putString("code", code);

        // Loading is shown before delegating. The only later calls are onSuccess or showError.
        view.showLoading();
        UserManager.getInstance().accountLogin(activity, UserManager.BIND_TYPE_EMAIL, entries, isLogin, new RastarCallback() {
            @Override
            public void onResult(@NonNull RastarResult rastarResult) {
                // The success check and re-notification work as in the password switch.
                if(2001 == rastarResult.code || 2004 == rastarResult.code){
                    //切换成功
                    view.onSuccess();
                    // notify the login/switch result
                    UserManager.getInstance().notifyResult(isLogin?2001:2004, rastarResult.msg, rastarResult.data);

                    LogUtils.d("Switch account with email code success.");
                }else{
                    //切换失败
                    LogUtils.d((isLogin?"Switch account with email code failed: ":"Switch account with email code failed: ")+rastarResult.msg);
                    // Any other code shows the result message as an error.
                    view.showError(rastarResult.msg);
                }
            }
        });
    }

    /**
     * Each post waits for its own freshly fetched token, and the code is sent only after the bind
     * check answers 200.
     */
    @Override
    public void loginByEmailVerification(final String email) {
        // The first token request has an empty onStart, so no indicator appears until the send
        // post starts.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token from the data field is used only for the bind check post.
                String token = responseData.getData();
                //先校验邮箱绑定
                HttpClient.getInstance().post(ApiEndpoints.VERIFY_EMAIL,
                        RequestParams.verifyEmailBindParams(email,token, "forget_pwd"),
                        new ApiCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                // Only 200 continues; any other code ends the chain through
                                // onSendCodeFailed with the server message.
                                if(responseData.getCode() == 200){

                                    //发送邮件验证码
                                    TokenApi.requestToken(new ApiCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                            // A second token is fetched for the send post.
                                            String token = responseData.getData();
                                            HttpClient.getInstance().post(ApiEndpoints.SEND_EMAIL_CODE,
                                                    RequestParams.sendEmailParams(email, token, "login"),
                                                    new ApiCallback() {
                                                        @Override
                                                        public void onStart() {
                                                            // The only loading call in this chain.
                                                            view.showLoading();
                                                        }

                                                        @Override
                                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                                            // A sent code is reported through showMessage with
                                                            // the server text.
                                                            if(responseData.getCode() == 200){
                                                                view.showMessage(responseData.getMsg());
                                                            }else{
                                                                view.onSendCodeFailed(responseData.getMsg());
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            // A network failure of the send post maps to the
                                                            // localized network-error string.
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
                                            LogUtils.d("Verify bind email fail when login by vcode. exception -> "+throwable.toString());
                                            view.onSendCodeFailed(
                                                    activity.getString(
                                                            ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                        }
                                    });
                                }else{
                                    // The bind check refused the address, so no code is mailed.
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
                // A token failure stops the chain before any email request is made.
                LogUtils.d("get Token Fail. exception -> "+throwable.toString());
                view.onSendCodeFailed(
                        activity.getString(
                                ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
            }
        });
    }

    /**
     * The lifecycle hooks are empty; callbacks of requests in flight will still reach the view.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
