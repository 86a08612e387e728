/*
 * Receives from a LoginAction progress, tips, cancel or success for each login type, so one screen
 * can follow several sign-ins.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.login;

/**
 * Outcome of a sign-in. type is the login type: 1 Google, 2 Facebook, 4 guest, 5 silent.
 */
public interface LoginResultView {

    void setPresenter(LoginAction presenter);

    void onLoginSuccess(int type);

    void showTips(int type, String tips);

    void onCancelled(int type);

    /**
     * The login of this type is in progress.
     */
    void showProgress(int type);
}
