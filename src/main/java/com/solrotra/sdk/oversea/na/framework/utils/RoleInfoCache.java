/*
 * Holds the current RoleInfo in memory and mirrors every change to the "rs_role_info" preferences
 * as JSON, so a new instance starts from the last stored role. All three role events go through
 * setCurrentRole, which updates memory and storage together.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;

/**
 * Keeps the role the player is on, for the online heartbeat. It is stored in the "rs_role_info"
 * preferences, so the last role is known again after a restart.
 */
public class RoleInfoCache {

    private static final String KEY_CURRENT_ROLE = "current_role";

    private final SPHelper spHelper;
    private RoleInfo currentRole;

    public RoleInfoCache(Context context) {
        spHelper = new SPHelper(context, "rs_role_info");
        // "" is both the default and what a cleared role is stored as, so either way there is no
        // role and currentRole stays null.
        String json = spHelper.getString(KEY_CURRENT_ROLE, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // Stored text that is not valid RoleInfo JSON is ignored. currentRole then stays
                // null and construction does not fail.
                currentRole = new Gson().fromJson(json, RoleInfo.class);
            } catch (JsonSyntaxException ignore) {
            }
        }
    }

    /**
     * A new role is the one the player goes on with.
     */
    public void onRoleCreate(RoleInfo info) {
        setCurrentRole(info);
    }

    public void onRoleEnterGame(RoleInfo info) {
        setCurrentRole(info);
    }

    /**
     * The role that levelled up is played, so it replaces the current one with its new level.
     */
    public void onRoleUpgrade(RoleInfo info) {
        setCurrentRole(info);
    }

    public RoleInfo getCurrentRole() {
        return currentRole;
    }

    private void setCurrentRole(RoleInfo info) {
        currentRole = info;
        // RoleInfo.toString() is its Gson JSON, which is the form the constructor parses back. A
        // null role is written as "".
        spHelper.put(KEY_CURRENT_ROLE, info == null ? "" : info.toString());
    }
}
