/*
 * Handles the two steps of email unbinding, each opened by a token fetch through TokenApi.
 * sendUnbindCode posts the code type to SEND_EMAIL_CODE and reports through showError or
 * showErrorAndReset. verifyUnbindEmail posts the typed code and type to UNBIND_EMAIL and reports
 * through onVerifySuccess with the reply payload or through showSendError. Both requests pass null
 * for the builder's email argument.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.impl;

import android.content.Context;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail.UnbindEmailContract;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail.UnbindEmailView;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;

/**
 * presenter for unbind email opt
 */

public class UnbindEmailPresenter implements UnbindEmailContract {
    /**
     * Presenter for unbinding an email: send a code, then verify it.
     */
    private UnbindEmailView view;
    /**
     * Used only to look up the network-error string by resource name.
     */
    private Context context;

    public UnbindEmailPresenter(Context context, UnbindEmailView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

    /**
     * The type is forwarded to SEND_EMAIL_CODE; no email is passed, so the request carries only
     * the token and the type.
     */
    @Override
    public void sendUnbindCode(final String type) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int code, ResponseData data) {
                // The token is the payload string of the token reply; its code is not checked.
                final String token = data.getData();
                // The same endpoint and builder as the bind-code flow, with null where the email
                // would go.
                HttpClient.getInstance().post(
                        ApiEndpoints.SEND_EMAIL_CODE,

                        RequestParams.sendEmailParams(
                                null, token, type),

                        new ApiCallback() {
                            @Override
                            public void onStart() {
                                // Loading appears only once the send request starts.
                                view.showLoading();
                            }

                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                // A non-200 response passes the server message to showErrorAndReset.
                                if (data.getCode() == 200) {
                                    // A 200 reply is shown through showError with the server
                                    // message, without the reset that non-200 replies trigger.
                                    view.showError(data.getMsg());

                                } else {
                                    view.showErrorAndReset(data.getMsg());
                                }

                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("unbind email. code send failure. exception -> " + throwable.toString());


                                // A network failure here and a token failure both send the same
                                // resource message to showErrorAndReset.
                                String message = ResourcesUtils.getString("rastar_sdk_network_exception", context);

                                view.showErrorAndReset(message);
                            }
                        }
                );
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Token failures take the same log line and reset path as request failures, so the
                // view cannot tell which stage failed.
                LogUtils.d("unbind email. code send failure. exception -> " + throwable.toString());

                String message = ResourcesUtils.getString("rastar_sdk_network_exception", context);

                view.showErrorAndReset(message);
            }
        });
    }

    /**
     * Token first, then UNBIND_EMAIL with the user's code and the type. The first builder
     * argument is null, as it is in the send-code request.
     */
    @Override
    public void verifyUnbindEmail(final String type, final String vcode) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {

            }

            // The first callback argument is named status here but is not read; only the reply
            // payload is used.
            @Override
            public void onSuccess(int status, ResponseData data) {
                // verify email is valid or not
                String token = data.getData();
                HttpClient.getInstance().post(
                        ApiEndpoints.UNBIND_EMAIL,
                        RequestParams.verifyEmailParams(
                                null, vcode, token, type
                        ),
                        new ApiCallback() {
                            @Override
                            public void onStart() {
                                // Loading appears only for the UNBIND_EMAIL request, not during
                                // the token fetch.
                                view.showLoading();
                            }

                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                if (data.getCode() == 200) {

                                    // On 200, the reply payload string is handed to the view as
                                    // is.
                                    view.onVerifySuccess(data.getData());
                                } else {
                                    // show error
                                    view.showSendError(data.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                LogUtils.d("unbind email. email verify failure. exception -> " + throwable.toString());


                                // A network failure and a token failure both report the resource
                                // message through showSendError.
                                view.showSendError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                                        "string", context)));

                            }
                        });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A token failure is logged and then reported through showSendError with the same
                // resource message as a failed verify request.
                LogUtils.d("get Token Fail. exception -> " + throwable.toString());

                view.showSendError(context.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception",
                        "string", context)));


            }
        });
    }
}
