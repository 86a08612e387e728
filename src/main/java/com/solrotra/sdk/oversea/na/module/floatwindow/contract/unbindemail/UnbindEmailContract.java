/*
 * Presenter contract that sends a code to the bound email and then checks the entered code for a
 * given type.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail;

/**
 * Sends a code to the bound email and checks it.
 */
public interface UnbindEmailContract {

    /**
     * @param type "change_bind" or "forget_pwd"
     */
    void sendUnbindCode(String type);

    void verifyUnbindEmail(String type, String vcode);

    void reset();

    void release();
}
