/*
 * Contract shared by CoreSdkManager and each channel's CORE module. Subclasses must implement
 * init, the six lifecycle hooks and getChannelConfig, and they inherit the rest. Most inherited
 * methods do nothing, return false, or delegate to the CoreSdkManager singleton. A channel module
 * that overrides none of them therefore adds nothing to those calls and leaves them to the core
 * manager.
 */
package com.solrotra.sdk.oversea.na.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.framework.permission.RSPermissionWrapper;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;

/**
 * Base of CoreSdkManager and of every channel CORE module (the class a channel config names for
 * kind "CORE"). Init, the activity lifecycle and the channel config are each module's own; the
 * other members have a default that fits a module with nothing to add.
 */
public abstract class RSAbsCore {

    /**
     * The callback a channel module sends its own results to, handed over by
     * RastarSDKPoxy.setNaverCallback (NAVER's 6001-6007).
     */
    protected RastarCallback resultCallback;

    public abstract void init(Activity activity, String appKey, RastarCallback callback);

    public abstract void onStart();

    public abstract void onRestart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract SDKChannelConfig getChannelConfig();

    public void setCallback(RastarCallback callback) {
        // Plain assignment with no null check: null clears the callback, and a later call replaces
        // an earlier one.
        this.resultCallback = callback;
    }

    /**
     * Runs before any Activity exists. A module without application-level setup keeps this.
     */
    public void onApplicationCreate(@NonNull Application application) {
        // nothing to set up at application level by default
    }

    /**
     * Releases what init set up. A module that holds nothing keeps this.
     */
    public void dispose() {
        // nothing held by default
    }

    public void userExit() {
        // By default a module's exit runs through the single CoreSdkManager instance.
        CoreSdkManager.getInstance().userExit();
    }

    public void onNewIntent(Intent intent) {
        // intents are not used by default
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Like addGameInitPermissions, this default hands the call to CoreSdkManager, so
        // permission results end up in one place.
        CoreSdkManager.getInstance().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void addGameInitPermissions(RSPermissionWrapper... permissions) {
        CoreSdkManager.getInstance().addGameInitPermissions(permissions);
    }

    /**
     * Returns true when the module consumed the result; a module that starts no activity never does.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that the result was not consumed here.
        return false;
    }

    public String getAppID() {
        // These id and version getters read CoreSdkManager's values, so a channel module keeps no
        // copies of its own.
        return CoreSdkManager.getInstance().getAppID();
    }

    public String getAppKey() {
        return CoreSdkManager.getInstance().getAppKey();
    }

    public String getCCHID() {
        return CoreSdkManager.getInstance().getCCHID();
    }

    public String getMDID() {
        return CoreSdkManager.getInstance().getMDID();
    }

    public String getSDKVersion() {
        return CoreSdkManager.getInstance().getSDKVersion();
    }

    public void getGoogleAdvertisingID(Context context, RastarCallback callback) {
        // The answer goes to the callback passed in, not to resultCallback.
        CoreSdkManager.getInstance().getGoogleAdvertisingID(context, callback);
    }

    /**
     * Only the GOOGLE core module can tell; any other module answers false.
     */
    public boolean isGooglePlayServiceAvailable(Context context) {
        return false;
    }

    public void onLoginSuccess(AccountInfo accountInfo) {
        // login is not tracked by default
    }
}
