/*
 * Immutable record of one module entry: the kind it is filed under, the class name that
 * ModuleRegistry creates, and the channel config it came from, whose name is the outer key in
 * ChannelCoreConfig.
 */
package com.solrotra.sdk.oversea.na.core;

import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;

/**
 * One module of a channel, read from a channel config file: its kind (CORE, USER, PAY, PUSH,
 * SHARE, TRACK), the class that implements it and the channel it belongs to.
 */
public class ChannelCore {

    /**
     * Holds the module kind, which ChannelCoreConfig uses as the inner key.
     */
    private final String name;
    private final String className;
    private final SDKChannelConfig channelConfig;

    public ChannelCore(String name, String className, SDKChannelConfig channelConfig) {
        this.name = name;
        this.className = className;
        this.channelConfig = channelConfig;
    }

    /**
     * @return the module kind, e.g. "CORE"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the implementing class, e.g. "com.solrotra.sdk.oversea.google.pay.GooglePayManager"
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the channel name, e.g. "GOOGLE"
     */
    public String getChannel() {
        // Needs a non-null channel config. The parser builds a ChannelCore only inside a named
        // channel, so the name is non-empty there.
        return channelConfig.getChannelName();
    }

    public SDKChannelConfig getChannelConfig() {
        return channelConfig;
    }
}
