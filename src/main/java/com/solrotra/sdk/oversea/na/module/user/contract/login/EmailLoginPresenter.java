/*
 * Called by the email login screen once it is set through EmailLoginView.setPresenter; onStart and
 * onStop bracket that screen's use, and the code-based login needs a code sent by
 * loginByEmailVerification.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.login;

/**
 * Email login: by password, by emailed code, and sending that code.
 */
public interface EmailLoginPresenter {

    void onStart();

    void onStop();

    void switchAccountWithEmailPassword(String email, String password, boolean isLogin);

    void switchAccountWithEmailCode(String email, String code, boolean isLogin);

    /**
     * Sends a login code to the email.
     */
    void loginByEmailVerification(String email);
}
