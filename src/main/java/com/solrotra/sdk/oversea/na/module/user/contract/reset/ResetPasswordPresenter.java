/*
 * Contract the reset submit view drives: resetPasswordByEmail sends the new password for an email,
 * with onStart and onStop as lifecycle hooks.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.reset;

/**
 * Second password-reset step: set the new password of the verified email.
 */
public interface ResetPasswordPresenter {

    void onStart();

    void onStop();

    void resetPasswordByEmail(String email, String password);
}
