/*
 * Presenter contract that starts binding a Google or Facebook sign-in to the account.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.social;

/**
 * Binds a Google or Facebook sign-in to the current account.
 */
public interface SocialLoginContract {

    void loginGoogle();

    void loginFacebook();

    void reset();

    void release();
}
