/*
 * Immutable value for one channel entry: all four fields are final and set once by the constructor
 * without checks, so a null id or name is stored as given. equals and hashCode are not overridden,
 * so two entries with the same values count as different keys in a map or set.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

/**
 * One channel of a channel config file: its id (compared with cch_id), its name (the channel
 * key of the modules) and whether login / pay go only through the channel's own modules.
 */
public class SDKChannelConfig {

    private final String channelId;
    private final String channelName;
    private final boolean onlyChannelLogin;
    private final boolean onlyChannelPay;

    public SDKChannelConfig(String channelId, String channelName, boolean onlyChannelLogin, boolean onlyChannelPay) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.onlyChannelLogin = onlyChannelLogin;
        this.onlyChannelPay = onlyChannelPay;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isOnlyChannelLogin() {
        return onlyChannelLogin;
    }

    public boolean isOnlyChannelPay() {
        return onlyChannelPay;
    }
}
