/*
 * Carries one pay request from the game into the SDK as a plain mutable bean: string fields set
 * one by one, plus a map of integer extras. Nothing is checked on set, so any field may be null or
 * empty when read. Some fields take other meanings on a channel pay, and code reading them must
 * know which kind of pay it handles.
 */
package com.solrotra.sdk.oversea.na.module.pay.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game pays for, and by whom (role and server).
 */
public class PayInfo {
    /**
     * Goods name shown to the user.
     */
    private String goodsName;
    /**
     * The store product id on a channel pay.
     */
    private String goodsDesc;
    /**
     * Amount.
     */
    private String money;
    /**
     * The game's order id (the SDK order no. on a channel pay).
     */
    private String orderId;
    private String orderName;
    /**
     * The game's extra data (the notify url on a channel pay).
     */
    private String orderExt;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    /**
     * Currency of money, stored as given with no check against the amount.
     */
    private String currency;
    /**
     * Int extras, e.g. pay_operation_mode for a channel pay.
     */
    private final Map<String, Integer> intExtras = new HashMap<>();

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getMoney() {
        return money;
    }

    /**
     * The amount stays a string exactly as the game passes it; nothing here parses or rounds it.
     */
    public void setMoney(String money) {
        this.money = money;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderExt() {
        return orderExt;
    }

    public void setOrderExt(String orderExt) {
        this.orderExt = orderExt;
    }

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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getIntExtra(String key, int defaultValue) {
        // The map holds boxed values and a missing key gives null, so the null check comes before
        // unboxing; for example, getIntExtra("pay_operation_mode", 0) gives 0 until putIntExtra
        // sets that key.
        Integer value = intExtras.get(key);
        return value == null ? defaultValue : value;
    }

    public void putIntExtra(String key, int value) {
        intExtras.put(key, value);
    }
}
