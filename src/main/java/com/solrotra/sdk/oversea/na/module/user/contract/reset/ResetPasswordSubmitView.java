/*
 * View side of the reset step: it is handed its presenter, and shows loading, tips, and the
 * success or failure of the reset.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.reset;

/**
 * View of the second password-reset step.
 */
public interface ResetPasswordSubmitView {

    void setPresenter(ResetPasswordPresenter presenter);

    void showLoading();

    void showTips(String tips);

    void onResetSuccess();

    void onResetFailed(String tips);
}
