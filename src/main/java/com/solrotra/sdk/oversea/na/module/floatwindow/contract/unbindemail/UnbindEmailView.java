/*
 * Callbacks of the code-check page that comes before changing the email or the password. Errors
 * are split by step: showErrorAndReset follows a failed send and resets the countdown, while
 * showSendError follows a failed check. onVerifySuccess passes the encoded response on.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail;

/**
 * View of the page that checks a code sent to the bound email before changing it or the password.
 */
public interface UnbindEmailView {

    void setPresenter(UnbindEmailContract presenter);

    void showLoading();

    void showError(String errorTips);

    /**
     * Sending the code failed; the resend countdown is reset.
     */
    void showErrorAndReset(String errorTips);

    /**
     * @param extra the response data, encoded; it may carry "old_bind_v"
     */
    void onVerifySuccess(String extra);

    /**
     * Checking the code failed; the inputs are enabled again.
     */
    void showSendError(String errorTips);
}
