/*
 * Gson entity for the user: the uid, the bind flags and the bound email, read under the field
 * names. toString writes it with a fresh Gson, which by default leaves null fields out of the
 * JSON.
 */
package com.solrotra.sdk.oversea.na.module.user.entity;

import com.google.gson.Gson;

/**
 * The user part of an account. toString() is a JSON object: request builders start from it and
 * add their own keys.
 */
public class UserDetail {

    private String uid;

    private BindInfo bind_info;

    /**
     * The bound email, or "" when none is bound.
     */
    private String bind_vinfo;

    public String getUid() {
        return uid;
    }

    public BindInfo getBind_info() {
        return bind_info;
    }

    public String getBind_vinfo() {
        return bind_vinfo;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
