/*
 * Callbacks that a BindEmailPresenter drives; errors arrive by three calls, general, bad code and
 * failed code send, so the screen can react to each.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.bind;

/**
 * View of the email registration screen.
 */
public interface BindEmailView {

    void setPresenter(BindEmailPresenter presenter);

    void showLoading();

    /**
     * Plain information from the server, e.g. that the code email was sent.
     */
    void showMessage(String msg);

    /**
     * Registered and logged in; the login dialog closes.
     */
    void onSuccess();

    void showError(String msg);

    void onCodeError(String msg);

    /**
     * Sending the code failed; the resend countdown stops.
     */
    void onSendCodeFailed(String msg);
}
