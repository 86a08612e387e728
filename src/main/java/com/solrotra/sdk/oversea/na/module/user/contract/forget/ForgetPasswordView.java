/*
 * Reports the two reset steps by int codes: showLoading takes the step, and each result call takes
 * a result code that also decides what its tips string holds.
 */
package com.solrotra.sdk.oversea.na.module.user.contract.forget;

/**
 * View of the first password-reset step.
 */
public interface ForgetPasswordView {

    void setPresenter(ForgetPasswordPresenter presenter);

    /**
     * @param step 1 sending the code, 2 checking it
     */
    void showLoading(int step);

    void showTips(String tips);

    /**
     * @param resultCode 1 failed (tips is the message), 2 verified (tips is the email)
     */
    void onVerifyResult(int resultCode, String tips);

    /**
     * @param resultCode 1 failed, anything else sent
     */
    void onSendCodeResult(int resultCode, String tips);
}
