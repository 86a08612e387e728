/*
 * Presenter contract that sets a new password for the account's email.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.password;

/**
 * Sets a new password for the account's email.
 */
public interface ChangePasswordPresenter {

    void resetPassword(String email, String password);

    void reset();

    void release();
}
