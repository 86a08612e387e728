/*
 * Builds the flat string maps sent as request parameters, in layers: appParams supplies the ids,
 * SDK version, uid and time, deviceParams adds device fields on top, and each public builder adds
 * its own keys. Every builder returns a new HashMap that the caller may extend. Each call reads
 * the current state of CoreSdkManager, TrackManager and the preferences, so the values reflect the
 * moment of the call.
 */
package com.solrotra.sdk.oversea.na.module.collect.request;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.solrotra.sdk.library.utils.AppUtils;
import com.solrotra.sdk.library.utils.DeviceUtils;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import java.util.HashMap;

/**
 * Parameters of the collect and online requests that TrackManager sends. Every request carries the
 * app's ids, the logged-in uid (empty for none) and the server time "tm" in seconds.
 */
public class CollectRequestFactory {

    /**
     * A run log event, e.g. "init", "init_success", "vs_login_success".
     */
    public static HashMap<String, String> buildTrackRequest(Context context, String event) {
        HashMap<String, String> params = deviceParams(context);
        params.put("event", event);
        return params;
    }

    public static HashMap<String, String> buildEnterGameRequest(Activity activity) {
        // Carries only the shared device parameters; the Activity is used only as the Context.
        return deviceParams(activity);
    }

    /**
     * An error report; type is e.g. "error_init", "error_login", "error_pay".
     */
    public static HashMap<String, String> buildErrorRequest(String message, String type) {
        // Uses appParams only, without device fields, so it needs no Context.
        HashMap<String, String> params = appParams();
        params.put("type", type);
        params.put("msg", message);
        return params;
    }

    /**
     * Opens an online session for the role; the answer's token names it in the heartbeats.
     */
    public static HashMap<String, String> buildOnlineInitRequest(RoleInfo roleInfo) {
        HashMap<String, String> params = appParams();
        // roleInfo must not be null. Role fields that are null are put as null values, which
        // HashMap allows.
        putRole(params, roleInfo);
        return params;
    }

    /**
     * One heartbeat of the online session that token (from the online init answer) names.
     */
    public static HashMap<String, String> buildOnlineUpdateRequest(String token, RoleInfo roleInfo) {
        HashMap<String, String> params = appParams();
        putRole(params, roleInfo);
        // Gives the same keys as the online init request, plus "token": the app ids, sdk_version,
        // uid, tm, the five role fields and the token.
        params.put("token", token);
        return params;
    }

    /**
     * flag is "create", "enter" or "up_level"; roleJson is RoleInfo's JSON.
     */
    public static HashMap<String, String> buildRoleInfoRequest(Context context, String flag, String roleJson) {
        HashMap<String, String> params = deviceParams(context);
        params.put("flag", flag);
        params.put("role_info", roleJson);
        return params;
    }

    public static HashMap<String, String> buildDeviceRequest(Context context) {
        HashMap<String, String> params = deviceParams(context);
        params.put("os_version", Build.VERSION.RELEASE);
        // Adds install details beyond deviceParams: the OS release string, a language such as
        // "en-US", the time zone id and the app's version name.
        params.put("language", SDKUtils.getLanguageCode());
        params.put("time_zone", SDKUtils.getTimeZoneID());
        params.put("app_ver", AppUtils.getAppVersionName(context));
        return params;
    }

    /**
     * Sent when the player is still in the game on the next day.
     */
    public static HashMap<String, String> buildTwoDaysRequest(Activity activity) {
        return deviceParams(activity);
    }

    private static HashMap<String, String> appParams() {
        CoreSdkManager manager = CoreSdkManager.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", manager.getAppID());
        params.put("cch_id", manager.getCCHID());
        params.put("md_id", manager.getMDID());
        params.put("sdk_version", manager.getSDKVersion());
        AccountInfo accountInfo = manager.getCurrentAccountInfo();
        // uid defaults to "" so the key is always present, even before login or when the account
        // has no user detail.
        String uid = "";
        if (accountInfo != null && accountInfo.getUserDetail() != null && accountInfo.getUserDetail().getUid() != null) {
            uid = accountInfo.getUserDetail().getUid();
        }
        params.put("uid", uid);
        // tm comes from TrackManager.getServerTimeStamp, not SDKUtils.getTimeStamp, so every
        // request built here uses the same time source.
        params.put("tm", String.valueOf(TrackManager.getInstance().getServerTimeStamp()));
        return params;
    }

    private static HashMap<String, String> deviceParams(Context context) {
        HashMap<String, String> params = appParams();
        params.put("device_brand", Build.BRAND);
        params.put("device_model", DeviceUtils.getModel());
        params.put("android_id", DeviceUtils.getAndroidID(context));
        // ad_id is read from the same "rs_sdk_config" preferences that hold the device id. The key
        // is left out entirely when nothing is stored there.
        String adId = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
        if (!TextUtils.isEmpty(adId)) {
            params.put("ad_id", adId);
        }
        return params;
    }

    /**
     * Only these five role fields are sent as separate parameters; the other RoleInfo fields
     * travel only in the JSON that buildRoleInfoRequest carries. A null roleInfo throws
     * NullPointerException here.
     */
    private static void putRole(HashMap<String, String> params, RoleInfo roleInfo) {
        params.put("role_id", roleInfo.getRoleId());
        params.put("role_name", roleInfo.getRoleName());
        params.put("role_level", roleInfo.getRoleLevel());
        params.put("server_id", roleInfo.getServerId());
        params.put("server_name", roleInfo.getServerName());
    }
}
