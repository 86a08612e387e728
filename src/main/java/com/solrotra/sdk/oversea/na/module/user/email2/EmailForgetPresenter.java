/*
 * Forgot-password presenter. sendResetPasswordCode runs token, then a bind check with purpose
 * forget_pwd, then a second token, then the send-code post. verifyResetPasswordCode runs token,
 * then a code check. The view must call the second method itself after step one reports 2, because
 * the presenter keeps no record of which step was reached. Every failure, whether network or
 * server, ends in the step's result callback with 1, and the message is either the server text or
 * the localized network-error string.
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
import com.solrotra.sdk.oversea.na.module.user.contract.forget.ForgetPasswordPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.forget.ForgetPasswordView;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;

/**
 * Two-step forgot-password flow. Step 1 sends a code and step 2 checks it. Every loading call
 * carries its step number; step 1 reports through onSendCodeResult and step 2 through
 * onVerifyResult, with result code 1 for a failure.
 */
public class EmailForgetPresenter implements ForgetPasswordPresenter{

    /**
     * Used only to resolve the localized network-error string.
     */
    private Activity activity;

    /**
     * Receives loading and result calls tagged with the step number.
     */
    private ForgetPasswordView view;

    public EmailForgetPresenter(Activity activity, ForgetPasswordView view){
        this.activity = activity;
        this.view = view;
    }

    /**
     * The lifecycle hooks are empty; requests in flight are not cancelled and will still call the
     * view.
     */
    @Override
    public void onStart() {

    }

    /**
     * Each request in the chain starts only from the previous one's onSuccess, so the code is
     * mailed only after the address passes the bind check.
     */
    @Override
    public void sendResetPasswordCode(final String email) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
                // Loading for step 1 starts with the first token request. It is requested again
                // when the send starts, so the view sees showLoading(1) twice on a full run.
                view.showLoading(1);
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token comes from the data field and is used only for the bind check post.
                String token = responseData.getData();
                //先校验邮箱绑定
                HttpClient.getInstance().post(ApiEndpoints.VERIFY_EMAIL,
                        RequestParams.verifyEmailBindParams(email, token, "forget_pwd"),
                        new ApiCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                // Only code 200 moves on to sending the code; any other code
                                // reports 1 with the server message.
                                if(responseData.getCode() == 200){
                                    //发送邮件验证码
                                    TokenApi.requestToken(new ApiCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                            // A fresh token is fetched for the send post; the
                                            // check's token is not reused.
                                            String token = responseData.getData();
                                            HttpClient.getInstance().post(ApiEndpoints.SEND_EMAIL_CODE,
                                                    RequestParams.sendEmailParams(email, token, "forget_pwd"),
                                                    new ApiCallback() {
                                                        @Override
                                                        public void onStart() {
                                                            // A second showLoading(1) call for the same step,
                                                            // made when the send post starts.
                                                            view.showLoading(1);
                                                        }

                                                        @Override
                                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                                            // Result 2 tells the view it may advance to step 2,
                                                            // and carries the server's message.
                                                            if(responseData.getCode() == 200){
                                                                //下一步
                                                                view.onSendCodeResult(2, responseData.getMsg());
                                                            }else{
                                                                // A server rejection of the send is a failed
                                                                // send, like the other step-1 failures.
                                                                view.onSendCodeResult(1, responseData.getMsg());
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            // Transport failures send 1 with the localized
                                                            // network-error string instead of the exception
                                                            // text.
                                                            LogUtils.d("Send verification code fail when reset password. send email failure. exception -> "+throwable.toString());
                                                            view.onSendCodeResult(1, activity.getString(
                                                                    ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            // Failure of the second token gets the same log text
                                            // and result as a failed send.
                                            LogUtils.d("Send verification code fail when reset password. send email failure. exception -> "+throwable.toString());
                                            view.onSendCodeResult(1, activity.getString(
                                                    ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                        }
                                    });
                                }else{
                                    // The address failed the bind check, so no code is sent and
                                    // the server message is reported with 1.
                                    view.onSendCodeResult(1, responseData.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // A network failure of the bind check reports 1, just like the
                                // later failures of step 1.
                                LogUtils.d("Verify bind email fail when reset password. exception -> "+throwable.toString());
                                view.onSendCodeResult(1, activity.getString(
                                        ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                            }
                        }
                );
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A token failure reports 1 before any email request is made.
                LogUtils.d("get Token Fail. exception -> "+throwable.toString());
                view.onSendCodeResult(1, activity.getString(
                        ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
            }
        });
    }

    /**
     * Takes the same email as step 1 plus the code the user typed, both sent with purpose
     * forget_pwd.
     */
    @Override
    public void verifyResetPasswordCode(final String email, final String code) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
                // Loading for step 2 starts with the token request.
                view.showLoading(2);
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token is taken from the data field and used only for this check.
                String token = responseData.getData();
                //校验邮件验证码
                HttpClient.getInstance().post(ApiEndpoints.VERIFY_EMAIL_CODE,
                        RequestParams.verifyEmailParams(email,code,token, "forget_pwd"),
                        new ApiCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                // On 200 the view gets 2 together with the email instead of a
                                // server message, so the next screen receives the address that
                                // passed.
                                if(responseData.getCode() == 200){
                                    //下一步
                                    view.onVerifyResult(2, email);
                                }else{
                                    // A rejected code reports 1 with the server message.
                                    view.onVerifyResult(1, responseData.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("verify email fail when reset password. exception -> "+throwable.toString());
                                // A network failure of the check reports 1 with the localized
                                // network-error string.
                                view.onVerifyResult(1, activity.getString(
                                        ResourcesUtils.getResourcesID(
                                                "rastar_sdk_network_exception", "string", activity)));
                            }
                        }
                );
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogUtils.d("get Token Fail. exception -> "+throwable.toString());
                // A token failure reports 1 exactly like a failed check.
                view.onVerifyResult(1, activity.getString(
                        ResourcesUtils.getResourcesID(
                                "rastar_sdk_network_exception", "string", activity)));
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
