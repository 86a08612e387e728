/*
 * Callbacks that an EmailLoginPresenter drives, split like the registration view's: general
 * errors, bad codes and failed code sends each have their own call.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.login;

/**
 * View of the email login screen: login by password or by emailed code.
 */
public interface EmailLoginView {

    void setPresenter(EmailLoginPresenter presenter);

    /**
     * A request is on its way.
     */
    void showLoading();

    /**
     * Plain information from the server, e.g. that the code email was sent.
     */
    void showMessage(String msg);

    /**
     * Login or switch succeeded; the login dialog closes.
     */
    void onSuccess();

    void showError(String msg);

    void onCodeError(String msg);

    /**
     * Sending the code failed; the resend countdown stops.
     */
    void onSendCodeFailed(String msg);
}
