/*
 * Turns a server answer into an AccountInfo with Gson, or into null when the answer is not a
 * usable account, so callers check one null instead of each kind of failure.
 */
package com.solrotra.sdk.oversea.na.module.user;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;

/**
 * Reads the account out of a login, register or bind answer.
 */
public class AccountParser {

    private AccountParser() {
    }

    /**
     * @return the account of a code 200 answer whose data is an account with an access token and
     * a user detail; else null
     */
    public static AccountInfo parse(ResponseData responseData) {
        // Checked before parsing, so Gson never sees a failed answer or empty data.
        if (responseData == null || responseData.getCode() != 200 || TextUtils.isEmpty(responseData.getData())) {
            return null;
        }
        try {
            AccountInfo info = new Gson().fromJson(responseData.getData(), AccountInfo.class);
            // Gson can fill a partial object from JSON that lacks these keys, so valid but
            // incomplete account data is rejected here as well.
            if (info == null || TextUtils.isEmpty(info.getAccess_token()) || info.getUserDetail() == null) {
                return null;
            }
            return info;
        } catch (JsonSyntaxException e) {
            LogUtils.e("parse account failed: " + e.getMessage());
            return null;
        }
    }
}
