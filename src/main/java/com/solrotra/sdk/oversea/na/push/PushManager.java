/*
 * Forwards live-ops push calls to whichever push module is registered under the LIVEOPS key with
 * the PUSH type, looking it up again on every call. When no such module is registered, each method
 * returns without doing anything and without reporting back, so callers get no signal that the
 * call was dropped.
 */
package com.solrotra.sdk.oversea.na.push;

import android.content.Context;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;

public class PushManager {

    private static PushManager instance;

    private PushManager() {

    }

    /**
     * Lazily creates the single instance under a class lock, so concurrent first calls still get
     * one object.
     */
    public static PushManager getInstance(){
        synchronized (PushManager.class) {
            if (instance == null) {
                instance = new PushManager();
            }
        }
        return instance;
    }

    public void enableLiveOpsService(Context context, boolean enable) {
        // The lookup happens on each call rather than once, so a module registered after this
        // manager was created is still reached.
        RSAbsPush push = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (push != null) {
            push.enableLiveOpsService(context, enable);
        }
    }

    public void setTargetUserDate(Context context, String userId, String data) {
        RSAbsPush push = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (push != null) {
            push.setLiveOpsTargetUserDate(context, userId, data);
        }
    }

    public void setNotificationOption(Context context, int sound, int vibrate) {
        RSAbsPush push = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (push != null) {
            push.setLiveOpsNotificationOption(context, sound, vibrate);
        }
    }

    public void requestPopupResources(Context context, RastarCallback callback) {
        RSAbsPush push = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (push != null) {
            push.requestLiveOpsPopupResources(context, callback);
        }
    }

    /**
     * 设置普通提醒的事件
     */
    public void setNormalClientPushEvent(Context context, int eventType, String stringValue, int intValue, boolean isStatistic){
        RSAbsPush push = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (push != null) {
            push.setLiveOpsNormalClientPushEvent(context, eventType, stringValue, intValue, isStatistic);
        }
    }
}
