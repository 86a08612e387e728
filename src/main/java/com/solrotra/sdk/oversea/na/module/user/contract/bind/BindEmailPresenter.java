/*
 * Called by the view set through BindEmailView.setPresenter; onStart and onStop bracket that
 * screen's use of it.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.bind;

/**
 * Email registration: sending the code, then registering with code and password.
 */
public interface BindEmailPresenter {

    void onStart();

    void onStop();

    void bindEmailVerification(String email);

    void registerWithEmailPassword(String email, String code, String password, boolean isLogin);
}
