/*
 * Single entry point the game calls: each method forwards to a singleton manager, mostly
 * CoreSdkManager. Login, switch account and pay take the activity and callback back from
 * CoreSdkManager on every call, so they rely on init having run first. Role and event reports are
 * dropped with a log line until CoreSdkManager reports itself initialised. Share and the
 * permission check take their own callback instead.
 */
package com.solrotra.sdk.oversea.na.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.core.RSAbsCore;
import com.solrotra.sdk.oversea.na.framework.permission.RSPermissionWrapper;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;
import com.solrotra.sdk.oversea.na.module.pay.entity.PayInfo;
import com.solrotra.sdk.oversea.na.pay.SdkPayManager;
import com.solrotra.sdk.oversea.na.push.PushManager;
import com.solrotra.sdk.oversea.na.share.ShareManager;
import com.solrotra.sdk.oversea.na.share.model.RSShareContent;
import com.solrotra.sdk.oversea.na.track.TrackManager;
import com.solrotra.sdk.oversea.na.user.SdkUserModule;

import java.util.Map;

/**
 * The SDK's facade for the game. Results reach the callback given to init, unless a call takes its
 * own.
 */
public class RastarSDKPoxy {

    /**
     * Created eagerly, so getInstance needs no locking; the facade holds no state of its own.
     */
    private static final RastarSDKPoxy INSTANCE = new RastarSDKPoxy();

    private RastarSDKPoxy() {
    }

    public static RastarSDKPoxy getInstance() {
        return INSTANCE;
    }

    /**
     * Answers 1001 or 1002 (1003 when a required init permission is denied).
     */
    public void init(Activity activity, String appKey, RastarCallback callback) {
        // The callback given here is the one that userLogin, userSwitchAccount and userPay later
        // read back through CoreSdkManager.getCallback.
        CoreSdkManager.getInstance().init(activity, appKey, callback);
    }

    /**
     * Hands the callback for the Naver results (6001-6007) to the NAVER module; without one
     * registered in the channel configs there are no such results.
     */
    public void setNaverCallback(RastarCallback callback) {
        // Looks up the module that the channel configs name for channel NAVER and kind CORE. The
        // named class must extend RSAbsCore, or the cast throws ClassCastException.
        RSAbsCore naver = (RSAbsCore) ModuleRegistry.getModule("NAVER", "CORE");
        // Null when no config names such a module or its class could not be created; the callback
        // is then dropped, with only a debug log.
        if (naver != null) {
            naver.setCallback(callback);
        } else {
            LogUtils.d("no NAVER module, naver callback not set.");
        }
    }

    public void setLiveOpsNotificationIconStyle(Context context, String iconName, String url, int resId) {
        CoreSdkManager.getInstance().setLiveOpsIconStyle(context, iconName, url, resId);
    }

    public void setLiveOpsNormalClientPushEvent(Context context, int eventType, String stringValue, int intValue, boolean isStatistic) {
        // Forwards to PushManager directly and does not check whether init has run.
        PushManager.getInstance().setNormalClientPushEvent(context, eventType, stringValue, intValue, isStatistic);
    }

    public void showFloatBall() {
        CoreSdkManager.getInstance().showFloatWindow();
    }

    public void hideFloatBall() {
        CoreSdkManager.getInstance().hideFloatWindow();
    }

    public String getSDKDeviceId() {
        return CoreSdkManager.getInstance().getDeviceId();
    }

    /**
     * Answers the callback 1005 when the required permissions are granted, 1004 before init.
     */
    public void checkSelfPermissions(Activity activity, RastarCallback callback, RSPermissionWrapper... permissions) {
        CoreSdkManager.getInstance().requestPermissions(activity, callback, permissions);
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward this from the game activity's onRequestPermissionsResult, so that a request
        // started by checkSelfPermissions can answer its callback.
        CoreSdkManager.getInstance().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onStart() {
        // Each lifecycle method is meant to be called from the game activity's callback of the
        // same name.
        CoreSdkManager.getInstance().onStart();
    }

    public void onRestart() {
        CoreSdkManager.getInstance().onRestart();
    }

    public void onResume() {
        CoreSdkManager.getInstance().onResume();
    }

    public void onPause() {
        CoreSdkManager.getInstance().onPause();
    }

    public void onStop() {
        CoreSdkManager.getInstance().onStop();
    }

    public void onDestroy() {
        CoreSdkManager.getInstance().onDestroy();
    }

    /**
     * Returns true when the SDK consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward this from the game activity's onActivityResult; when it returns false, the
        // result is left for the game.
        return CoreSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        CoreSdkManager.getInstance().onNewIntent(intent);
    }

    /**
     * Confirming the dialog exits the game with 1003.
     */
    public void showExitDialog() {
        CoreSdkManager.getInstance().showExitDialog();
    }

    /**
     * Answers 2001, 2002 or 2003.
     */
    public void userLogin() {
        CoreSdkManager manager = CoreSdkManager.getInstance();
        // The activity and callback are read from CoreSdkManager at the moment of the call, not
        // captured earlier.
        SdkUserModule.getInstance().login(manager.getActivity(), "", manager.getCallback());
    }

    /**
     * Answers 2010 for the logout, then 2004, 2005 or 2006.
     */
    public void userSwitchAccount() {
        CoreSdkManager manager = CoreSdkManager.getInstance();
        // Uses the same activity and callback lookup as userLogin.
        SdkUserModule.getInstance().switchAccount(manager.getActivity(), "", manager.getCallback());
    }

    /**
     * Answers 5001 to 5007.
     */
    public void userPay(PayInfo payInfo) {
        CoreSdkManager manager = CoreSdkManager.getInstance();
        // Payment results go to the init callback; this method takes no callback of its own.
        SdkPayManager.getInstance().pay(manager.getActivity(), payInfo, manager.getCallback());
    }

    /**
     * Answers 3001 to 3005 to the given callback.
     */
    public void share(Activity activity, RSShareContent content, String channel, RastarCallback callback) {
        // Unlike the user and pay calls, results go only to the callback passed in, and the
        // activity is the caller's own.
        ShareManager.getInstance().share(activity, content, channel, callback);
    }

    public void roleCreate(RoleInfo roleInfo) {
        // Before init the report is dropped, not queued, so a role created then is not reported
        // later by this facade.
        if (isInitialized("roleCreate")) {
            TrackManager.getInstance().roleCreate(roleInfo);
        }
    }

    public void roleEnterGame(RoleInfo roleInfo) {
        if (isInitialized("roleEnterGame")) {
            TrackManager.getInstance().roleEnterGame(roleInfo);
        }
    }

    public void roleUpgrade(RoleInfo roleInfo) {
        if (isInitialized("roleUpgrade")) {
            TrackManager.getInstance().roleUpgrade(roleInfo);
        }
    }

    public void eventTracking(String event, Map<String, Object> properties) {
        if (isInitialized("eventTracking")) {
            TrackManager.getInstance().trackEvent(event, properties);
        }
    }

    /**
     * Role and event reports need the tracking that init sets up; before it they are dropped.
     */
    private boolean isInitialized(String call) {
        // Checked on every call, so reports go through as soon as init completes; the call name
        // only labels the log line.
        if (CoreSdkManager.getInstance().isInitialized()) {
            return true;
        }
        LogUtils.d(call + " dropped, sdk not init.");
        return false;
    }
}
