/*
 * Submits a new password for an email account. A fresh token is fetched, then RESET_PASSWORD is
 * posted with the email, password and token. A 200 answer reaches the view, then UserManager
 * listeners as 8001, then tracking. A non-200 answer goes only to the view. A network failure of
 * the reset post notifies listeners with 8002 and shows a tip, while a token failure only shows
 * the tip.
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
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.contract.reset.ResetPasswordPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.reset.ResetPasswordSubmitView;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.track.TrackManager;

/**
 * Stateless beyond its two fields; each call starts an independent request chain.
 */
public class EmailResetPresenter implements ResetPasswordPresenter{

    /**
     * Used only to resolve the localized network-error string.
     */
    private Activity activity;

    /**
     * Receives loading, success, failure and tip calls.
     */
    private ResetPasswordSubmitView view;

    public EmailResetPresenter(Activity activity, ResetPasswordSubmitView view){
        this.activity = activity;
        this.view = view;
    }

    /**
     * The lifecycle hooks are empty; requests in flight are not cancelled.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void resetPasswordByEmail(final String email, final String password) {
        // The reset post starts only after a token is obtained; loading is shown when the token
        // request starts.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
                view.showLoading();
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token is read from the data field of the token response.
                String token = responseData.getData();
                HttpClient.getInstance().post(ApiEndpoints.RESET_PASSWORD,
                        RequestParams.emailChangePasswordParams(email,password,token),
                        new ApiCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int statusCode, ResponseData responseData) {
                                // On 200 the view is told first, then result listeners get 8001
                                // with the server data, then the tracking event fires.
                                if(responseData.getCode() == 200){
                                    view.onResetSuccess();
                                    UserManager.getInstance().notifyResult(8001,
                                            "account reset password success", responseData.getData());

                                    // 数据统计
                                    TrackManager.getInstance().trackEvent("forget_pwd_success", null);
                                }else{
                                    // A non-200 answer goes to the view only; no listener result
                                    // is sent in this case.
                                    view.onResetFailed(responseData.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Listeners get 8002 with the exception's message, which may be
                                // null, before the view shows the network tip.
                                UserManager.getInstance().notifyResult(8002,
                                        "account reset password fail", throwable.getMessage());
                                LogUtils.d("reset email password fail. exception -> "+throwable.toString());
                                view.showTips(activity.getString(
                                        ResourcesUtils.getResourcesID(
                                                "rastar_sdk_network_exception", "string", activity)));
                            }
                        }
                );
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A token failure shows the tip but sends no 8002 to listeners.
                LogUtils.d("get Token Fail. exception -> "+throwable.toString());
                view.showTips(activity.getString(
                        ResourcesUtils.getResourcesID(
                                "rastar_sdk_network_exception", "string", activity)));
            }
        });
    }

    /**
     * No cleanup is done.
     */
    @Override
    public void onStop() {

    }
}
