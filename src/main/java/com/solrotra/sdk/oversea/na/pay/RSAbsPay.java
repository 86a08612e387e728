/*
 * Abstract pay module: a subclass implements pay, dispose and the delivery of paid but undelivered
 * purchases. It may override the billing check, which answers false here.
 */
package com.solrotra.sdk.oversea.na.pay;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.module.pay.entity.PayInfo;

/**
 * Base of SdkPayManager and of every channel PAY module (the class a channel config names for
 * kind "PAY").
 */
public abstract class RSAbsPay {

    /**
     * Pays the order in payInfo and answers 5001-5007 through the callback.
     */
    public abstract void pay(@NonNull Activity activity, @NonNull PayInfo payInfo, RastarCallback callback);

    /**
     * Releases whatever the module holds; it is abstract, so each module decides what that is.
     */
    public abstract void dispose();

    /**
     * Delivers purchases that were paid but not yet delivered.
     */
    public abstract void notifySupplementDelivery();

    /**
     * Only a module that pays through a store billing service can tell; any other answers false.
     */
    public boolean isBillingServiceAvailable(Context context) {
        return false;
    }
}
