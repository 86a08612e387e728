/*
 * A role data class that Gson reads and writes. The @SerializedName annotations give the
 * snake_case JSON keys, and toString returns that JSON, which RoleInfoCache stores and parses
 * back. Fields without annotations, such as balance, vip and extra, use their Java names as keys.
 */
package com.solrotra.sdk.oversea.na.module.collect.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The game's role, as the game reports it on create, enter game and level up. toString() is the
 * JSON sent to the role info collect endpoint.
 */
public class RoleInfo {
    @SerializedName("role_id")
    private String roleId;
    @SerializedName("role_name")
    private String roleName;
    @SerializedName("role_level")
    private String roleLevel;
    @SerializedName("server_id")
    private String serverId;
    @SerializedName("server_name")
    private String serverName;
    private String balance;
    private String vip;
    @SerializedName("party_name")
    private String partyName;
    private String extra;
    /**
     * Milliseconds; -1 when not a create event.
     */
    @SerializedName("time_create")
    private long timeCreate;
    /**
     * Milliseconds; -1 when not a level up event.
     */
    @SerializedName("time_level_up")
    private long timeLevelUp;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * balance, vip, partyName and extra have setters only. They leave the device only inside the
     * JSON from toString, because CollectRequestFactory's putRole sends just the id, name, level
     * and server fields.
     */
    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    public void setTimeLevelUp(long timeLevelUp) {
        this.timeLevelUp = timeLevelUp;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call. Default Gson omits null fields, so unset strings are
        // left out of the JSON, while the two long fields always appear, as 0 if they were never
        // set.
        return new Gson().toJson(this);
    }
}
