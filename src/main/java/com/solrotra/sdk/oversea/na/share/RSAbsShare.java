/*
 * Abstract share module: Facebook share and dispose must be implemented. share() has a default
 * that answers 3002 with the concrete subclass's name, so a module without content sharing still
 * answers the game.
 */
package com.solrotra.sdk.oversea.na.share;

import android.app.Activity;
import android.net.Uri;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.share.model.RSShareContent;

/**
 * Base of ShareManager and of the channel SHARE modules. Results are 3001 (success), 3002 (fail),
 * 3003 (cancelled), 3004/3005 (app needed).
 */
public abstract class RSAbsShare {

    public abstract void shareToFacebook(Activity activity, Uri inviteUri, int requestCode, RastarCallback callback);

    public abstract void dispose();

    /**
     * A share module overrides this with its platform's share; one that doesn't answers 3002.
     */
    public void share(Activity activity, RSShareContent content, RastarCallback callback) {
        // A null callback makes the default a no-op.
        if (callback != null) {
            callback.onResult(new RastarResult(3002, null, "Share content not supported by " + getClass().getSimpleName()));
        }
    }
}
