/*
 * Callbacks of the social bind page. Loading and success carry the bind type, 2 for Google or 3
 * for Facebook, the same codes SuccessFragment uses for its messages.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.social;

/**
 * View of the account page that binds Google or Facebook to the current account.
 */
public interface SocialLoginView {

    void setPresenter(SocialLoginContract presenter);

    void updateBindStatus();

    /**
     * @param bindType 2 Google, 3 Facebook: the bind request of that type started
     */
    void showLoading(int bindType);

    void onBindSuccess(int bindType);

    void showMessage(String message);

    void onBindCancelled();
}
