/*
 * Abstract sign-in module: login and switchAccount take the activity and extParams, logout only a
 * callback, and every result goes through the RastarCallback.
 */
package com.solrotra.sdk.oversea.na.user;

import android.app.Activity;

import com.solrotra.sdk.oversea.na.api.RastarCallback;

/**
 * Base of SdkUserModule and of the channel USER modules (e.g. GOOGLE, FACEBOOK sign-in).
 */
public abstract class RSAbsUser {

    public abstract void login(Activity activity, String extParams, RastarCallback callback);

    public abstract void logout(RastarCallback callback);

    public abstract void switchAccount(Activity activity, String extParams, RastarCallback callback);

    public abstract void dispose();
}
