/*
 * Abstract tracking module, all abstract: role events take a RoleInfo, free-form events take a
 * name and a property map, and dispose releases the module.
 */
package com.solrotra.sdk.oversea.na.track;

import android.content.Context;

import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;

import java.util.Map;

/**
 * Base of TrackManager and of the channel TRACK modules.
 */
public abstract class RSAbsTrack {

    public abstract void roleCreate(RoleInfo info);

    public abstract void roleEnterGame(RoleInfo info);

    public abstract void roleUpgrade(RoleInfo info);

    public abstract void eventTracking(Context context, String event, Map<String, Object> properties);

    public abstract void dispose();
}
