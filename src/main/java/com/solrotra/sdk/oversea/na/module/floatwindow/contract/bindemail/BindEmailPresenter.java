/*
 * Presenter side of the bind-email page: it requests a code for a type, then binds a new email, or
 * replaces the old one, with that code and the password.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail;

/**
 * Binds an email to the account or replaces the bound one.
 */
public interface BindEmailPresenter {

    /**
     * @param type "bind" or "change_bind"
     */
    void sendBindCode(String email, String type);

    void bindEmail(String email, String vcode, String password);

    void changeBindEmail(String oldEmail, String email, String vcode, String password);

    void reset();

    void release();
}
