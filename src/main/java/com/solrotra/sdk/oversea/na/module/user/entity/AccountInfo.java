/*
 * Gson entity for the backend's account answer: the access token, the first-login flag and the
 * nested UserDetail. toString writes it back with a fresh Gson, so field names, or the
 * SerializedName values where given, are the JSON keys.
 */
package com.solrotra.sdk.oversea.na.module.user.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The account the backend answers on login, register and bind. toString() is its JSON, which
 * is stored and read back with Gson.
 */
public class AccountInfo {

    /**
     * Read and written under the key "access_token", since it carries no SerializedName.
     */
    private String access_token;

    /**
     * 1 when the call that answered created the account, else 0.
     */
    @SerializedName("first_login")
    private int firstLogin;

    @SerializedName("user_detail")
    private UserDetail userDetail;

    public String getAccess_token() {
        return access_token;
    }

    public int getFirstLogin() {
        return firstLogin;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
