/*
 * Implemented by the presenter of the first sign-in screen, which LoginResultView.setPresenter
 * receives; each call names its platform by the same type numbers that the view reports back.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.login;

/**
 * Sign-in actions of the login dialog's first screen.
 */
public interface LoginAction {

    void onStart();

    void onStop();

    /**
     * @param loginType 1 Google, 2 Facebook, 4 guest
     * @param isLogin   true for a login, false for an account switch
     */
    void dispatchLogin(int loginType, boolean isLogin);
}
