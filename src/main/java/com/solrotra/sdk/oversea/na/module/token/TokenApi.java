/*
 * Builds the token request from the SDK's ids and the current time stamp, posts it, and hands the
 * raw answer to the caller's callback. Reading the token out of the answer data is left to the
 * caller, as PayDialog does.
 */
package com.solrotra.sdk.oversea.na.module.token;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;

import java.util.HashMap;

/**
 * The request token every other server call carries ("token" parameter). The server issues it
 * for the game's app/channel ids; the token is the answer's data.
 */
public class TokenApi {

    private TokenApi() {
    }

    public static void requestToken(ApiCallback callback) {
        CoreSdkManager sdk = CoreSdkManager.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", sdk.getAppID());
        params.put("cch_id", sdk.getCCHID());
        params.put("md_id", sdk.getMDID());
        // tm is read anew on each call rather than stored.
        params.put("tm", String.valueOf(SDKUtils.getTimeStamp()));
        HttpClient.getInstance().post(ApiEndpoints.TOKEN, params, callback);
    }
}
