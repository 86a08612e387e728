/*
 * Abstract push module: every method is abstract, so the module decides all of it. That covers the
 * notification icon and options, turning the service on or off, the target user, popup resources
 * answered through a callback, and client push events.
 */
package com.solrotra.sdk.oversea.na.push;

import android.content.Context;

import com.solrotra.sdk.oversea.na.api.RastarCallback;

/**
 * Base of the LIVEOPS PUSH channel module, reached through PushManager and CoreSdkManager.
 */
public abstract class RSAbsPush {

    public abstract void setLiveOpsNotificationIconStyle(Context context, String iconName, String url, int resId);

    public abstract void enableLiveOpsService(Context context, boolean enable);

    public abstract void setLiveOpsTargetUserDate(Context context, String userId, String data);

    public abstract void setLiveOpsNotificationOption(Context context, int sound, int vibrate);

    public abstract void requestLiveOpsPopupResources(Context context, RastarCallback callback);

    public abstract void setLiveOpsNormalClientPushEvent(Context context, int eventType, String stringValue, int intValue, boolean isStatistic);
}
