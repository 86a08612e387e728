/*
 * Resets a password by email: a token is fetched, then the email and new password are posted to
 * RESET_PASSWORD. Each outcome goes both to the ChangePasswordView and to
 * UserManager.notifyResult. Success closes the view, notifies code 8001 with the reply payload,
 * and tracks the "forget_pwd_success" event; each failure shows an error and notifies code 8002.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.impl;

import android.content.Context;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.password.ChangePasswordPresenter;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.password.ChangePasswordView;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.track.TrackManager;

/**
 * reset password presenter
 */

public class PasswordResetPresenter implements ChangePasswordPresenter {
    /**
     * The view is the only state kept; each callback reports straight to it.
     */
    private ChangePasswordView view;

    /**
     * The context argument is not stored. Only the view is kept.
     */
    public PasswordResetPresenter(Context context, ChangePasswordView view) {
        this.view = view;
    }


    /**
     * Unlike the other presenters here, loading appears as soon as the token request starts, and
     * the token reply's own code is checked before RESET_PASSWORD is posted.
     */
    @Override
    public void resetPassword(final String email, final String password) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
                // The argument 0 is passed unchanged to the view.
                view.showLoading(0);
            }

            @Override
            public void onSuccess(int code, ResponseData data) {
                // A token reply other than 200 does not reach RESET_PASSWORD; the else branch
                // below reports it as a reset failure with code 8002.
                if (200 == data.getCode()) {
                    String token = data.getData();
                    HttpClient.getInstance().post(
                            ApiEndpoints.RESET_PASSWORD,
                            RequestParams.emailChangePasswordParams(
                                    email, password, token),
                            new ApiCallback() {
                                @Override
                                public void onSuccess(int code, ResponseData data) {
                                    // On 200, the view is closed before UserManager is notified
                                    // and the success event is tracked, so listeners run after the
                                    // view has been told to close.
                                    if (data.getCode() == 200) {
                                        // close reset password view
                                        view.onChangeSuccess();
                                        // notify reset password success
                                        UserManager.getInstance().notifyResult(8001, "account reset password success", data.getData());

                                        // The event is sent with null extra data.
                                        TrackManager.getInstance().trackEvent("forget_pwd_success", null);
                                    } else {
                                        // reset password fail
                                        view.showError(data.getMsg());
                                        UserManager.getInstance().notifyResult(8002, "account reset password fail", data.getMsg());
                                    }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    // The view shows the full throwable text, while notifyResult
                                    // receives getMessage(), which can be null for an exception
                                    // built without a message.
                                    view.showError(throwable.toString());
                                    UserManager.getInstance().notifyResult(8002, "account reset password fail", throwable.getMessage());


                                    LogUtils.d("reset email password fail. exception -> " + throwable.toString());
                                }
                            }
                    );

                } else {
                    // The token reply's message goes both to the view and to listeners as code
                    // 8002, the same code a failed reset reply produces.
                    view.showError(data.getMsg());
                    UserManager.getInstance().notifyResult(8002, "account reset password fail", data.getMsg());
                    // Logs the whole reply through its toString, not just the message.
                    LogUtils.d("reset email password fail. " + data.toString());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

                view.showError(throwable.toString());
                // A failed token request is reported like a failed reset request: throwable text
                // to the view, getMessage() to listeners, code 8002.
                UserManager.getInstance().notifyResult(8002, "account reset password fail", throwable.getMessage());

                LogUtils.d("reset email password fail. exception -> " + throwable.toString());
            }
        });

    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }
}
