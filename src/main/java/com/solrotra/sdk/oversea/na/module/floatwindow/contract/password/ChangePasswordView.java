/*
 * Callbacks of the change-password page, covering loading state, errors, messages and a successful
 * change.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.password;

/**
 * View of the change-password page.
 */
public interface ChangePasswordView {

    void setPresenter(ChangePasswordPresenter presenter);

    void showLoading(int state);

    void showError(String error);

    void showMessage(String msg);

    void onChangeSuccess();
}
