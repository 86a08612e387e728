/*
 * Decides whether SDK init may be reported as a success by checking, in a fixed order, the state
 * that init leaves in the CoreSdkManager singleton: the parsed config, its three ids, the backend
 * url and the selected channel config. The first missing piece is logged and ends the check with
 * false, so each call reports at most one failure.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;

/**
 * The check that gates init success: everything the SDK needs after init is there.
 */
public class CheckUtils {

    /**
     * Passes when the config asset was read with app_id, cch_id and md_id, the api host gave the
     * backend urls, and a channel module was selected for cch_id. Each failure is logged.
     */
    public static boolean isInitCheckPassed() {
        CoreSdkManager manager = CoreSdkManager.getInstance();
        SdkConfig config = manager.getSdkInfo();
        if (config == null) {
            LogUtils.e("init check: the sdk config was not read.");
            return false;
        }
        // TextUtils.isEmpty treats null and "" alike, so an id that is absent from the config and
        // one that is present but blank both fail here.
        if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.cchId) || TextUtils.isEmpty(config.mdId)) {
            LogUtils.e(String.format("init check: app_id '%s', cch_id '%s' and md_id '%s' must be set in the config file.",
                    config.appId, config.cchId, config.mdId));
            return false;
        }
        if (!URLUtil.isNetworkUrl(ApiEndpoints.TOKEN)) {
            LogUtils.e("init check: no api_host in the config file, backend url is " + ApiEndpoints.TOKEN);
            return false;
        }
        if (manager.getChannelConfig() == null) {
            LogUtils.e("init check: no channel module has the cch_id " + config.cchId + ", check rsdk_channel_config_*.xml.");
            return false;
        }
        return true;
    }
}
