/*
 * The Gson target for the online init reply; it exposes only the token field.
 */
package com.solrotra.sdk.oversea.na.module.collect.entity;

/**
 * Answer of the online init call: the token that every online update sends back.
 */
public class OnlineInitData {

    private String token;

    public String getToken() {
        return token;
    }
}
