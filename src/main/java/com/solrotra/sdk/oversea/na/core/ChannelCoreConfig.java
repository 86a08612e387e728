/*
 * Two-level index of parsed modules, filled by ChannelConfigParser through the package-private
 * addCore and read through getChannelMap.
 */
package com.solrotra.sdk.oversea.na.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The modules of one channel config file: channel name -> module kind -> module.
 */
public class ChannelCoreConfig {

    /**
     * The LinkedHashMap keeps channels in file order, and each channel's TreeMap sorts its kinds
     * alphabetically, for example CORE before PAY.
     */
    private final Map<String, TreeMap<String, ChannelCore>> channelMap = new LinkedHashMap<>();

    /**
     * Adds a module under its channel and kind.
     */
    void addCore(ChannelCore core) {
        TreeMap<String, ChannelCore> row = channelMap.get(core.getChannel());
        if (row == null) {
            row = new TreeMap<>();
            channelMap.put(core.getChannel(), row);
        }
        row.put(core.getName(), core);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect this config.
     */
    public Map<String, TreeMap<String, ChannelCore>> getChannelMap() {
        return channelMap;
    }
}
