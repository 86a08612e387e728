/*
 * Turns the init HTTP response into InitData, returning null when the status code is not 200 or
 * the JSON is malformed so that the caller retries or falls back. A non-200 code on the first
 * attempt also shows a debug dialog.
 */
package com.solrotra.sdk.oversea.na.core.init;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.init.entity.InitData;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.view.debug.DebugDialog;

public class InitResponseParser {

    public static InitData parseInitData(final int retryCount, final RastarCallback callback, final ResponseData responseData) {
        // Only code 200 is parsed; any other code returns null without reading the data.
        if (responseData.getCode() == 200) {
            try {
                return new Gson().fromJson(responseData.getData(), InitData.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                LogUtils.d("handle init data exception -> " + e.toString());
            }
        } else {
            // The dialog appears only on the first attempt, so the two retries do not pop it up
            // again.
            if (retryCount == 0) {
                String msg = String.format("code : %d,\nmsg : %s", responseData.getCode(), responseData.getMsg());
                DebugDialog.showDebugDialog(CoreSdkManager.getInstance().activity, "error_init", msg);
            }
        }
        return null;
    }
}
