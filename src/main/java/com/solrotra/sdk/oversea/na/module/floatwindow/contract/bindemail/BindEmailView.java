/*
 * Callbacks the bind-email presenter drives: loading, messages, errors and success.
 * resetVerifyCode reports which request failed, so the page can undo that step.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail;

/**
 * View of the bind / change-bound email page.
 */
public interface BindEmailView {

    void setPresenter(BindEmailPresenter presenter);

    void showLoading();

    void showMessage(String msg);

    void showError(String error);

    void onBindSuccess();

    /**
     * @param state 1 the code request failed, 2 the bind request failed
     */
    void resetVerifyCode(int state);
}
