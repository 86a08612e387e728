/*
 * Plain holder of one result's code, data and message.
 */
package com.solrotra.sdk.oversea.na.api;

/**
 * One result sent through {@link RastarCallback}: a result code (e.g. 2001 login success),
 * the data of the result (may be null) and a message.
 */
public class RastarResult {

    /**
     * Public mutable fields with no checks. A null data is printed by toString as null inside the
     * quotes.
     */
    public int code;
    public String data;
    public String msg;

    public RastarResult(int code, String data, String msg) {
        this.code = code;
        this.data = data;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "RastarResult{code=" + code + ", data='" + data + "', msg='" + msg + "'}";
    }
}
