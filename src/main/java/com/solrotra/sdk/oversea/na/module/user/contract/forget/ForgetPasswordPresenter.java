/*
 * Called by the view set through ForgetPasswordView.setPresenter, which gets the outcome of each
 * step back through onSendCodeResult and onVerifyResult.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.forget;

/**
 * First password-reset step: send a code to the email, then check it.
 */
public interface ForgetPasswordPresenter {

    void onStart();

    void onStop();

    void sendResetPasswordCode(String email);

    void verifyResetPasswordCode(String email, String code);
}
