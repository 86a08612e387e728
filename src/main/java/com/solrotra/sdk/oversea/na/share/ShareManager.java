/*
 * Routes share requests to a share module chosen by key, after checking that the core SDK is
 * initialized. Both share paths report failure through the callback with code 3002, either because
 * the SDK is not initialized or because no module is registered for the key. Otherwise they hand
 * the call to the module on the main thread, and answering the callback is then the module's job.
 */
package com.solrotra.sdk.oversea.na.share;

import android.app.Activity;
import android.net.Uri;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.share.model.RSShareContent;

public class ShareManager extends RSAbsShare {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final ShareManager INSTANCE = new ShareManager();

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    public void share(final Activity activity, final RSShareContent shareInfo,
        String targetSubChannel, final RastarCallback callback){
        if (!CoreSdkManager.getInstance().isInitialized()) {
            if (callback != null) {
                callback.onResult(new RastarResult(3002, null, "Sdk not initialize!"));
            }
            return;
        }

        // targetSubChannel is used directly as the registry key; an unknown key, for example a
        // misspelt one, ends in the 3002 "not supported" result with that key in the message.
        final RSAbsShare share = (RSAbsShare)ModuleRegistry.getModule(targetSubChannel, "SHARE");
        if (share == null) {
            if (callback != null) {
                callback.onResult(new RastarResult(3002, null,
                        String.format("Share platform %s not supported", targetSubChannel)));
            }
            return;
        }

        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                share.share(activity, shareInfo, callback);
            }
        });
    }

    @Override
    public void shareToFacebook(final Activity activity, final Uri inviteUri, final int requestCode, final RastarCallback callback) {

        if (!CoreSdkManager.getInstance().isInitialized()) {
            if (callback != null) {
                callback.onResult(new RastarResult(3002, null, "Sdk not initialize!"));
            }
            return;
        }

        // Always looks up the FACEBOOK key, and when it is missing the 3002 result carries an
        // empty message, unlike share.
        final RSAbsShare share = (RSAbsShare)ModuleRegistry.getModule("FACEBOOK", "SHARE");
        if (share == null) {
            if (callback != null) {
                callback.onResult(new RastarResult(3002, null, ""));
            }
            return;
        }

        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                share.shareToFacebook(activity, inviteUri, requestCode, callback);
            }
        });
    }

    @Override
    public void dispose() {

    }
}
