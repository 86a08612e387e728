/*
 * Wraps one billing response code with a readable message, built once in the constructor from the
 * caller's text and the description IabHelper gives for the code. Success means the code equals
 * IabHelper's OK constant, and failure is simply its negation.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

/**
 * Outcome of an in-app billing operation: the store's response code (0 is success, positive codes
 * come from the store, negative ones from IabHelper) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message falls back to the code's description alone, so
        // the caller's blank text never reaches getMessage.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
