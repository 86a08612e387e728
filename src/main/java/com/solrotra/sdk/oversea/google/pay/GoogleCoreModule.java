/*
 * Plugs Google Play billing into the SDK's channel-core lifecycle. init starts the
 * GooglePayManager singleton and records that it did. dispose releases it only after such an init,
 * so a dispose without init, or a second dispose, does nothing. The channel config is not held
 * here but looked up on each call from CoreSdkManager under the GOOGLE channel's CORE entry.
 */
package com.solrotra.sdk.oversea.google.pay;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.core.ChannelCore;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.RSAbsCore;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;

/**
 * CORE module of the GOOGLE channel: it sets up Google Play billing (GooglePayManager) at init and
 * tells whether Google Play services are available. Billing keeps no per-activity state, so the
 * activity lifecycle calls leave it alone.
 */
public class GoogleCoreModule extends RSAbsCore {

    private static final String CHANNEL = "GOOGLE";

    private boolean billingInitialized = false;

    @Override
    public void init(Activity activity, String appKey, RastarCallback callback) {
        GooglePayManager.getInstance().init(activity, callback);
        billingInitialized = true;
    }

    /**
     * Saves the purchase queue and releases the billing connection, when init set them up.
     */
    @Override
    public void dispose() {
        if (billingInitialized) {
            GooglePayManager.getInstance().dispose();
            billingInitialized = false;
        }
    }

    @Override
    public void onStart() {
        // billing has no work at activity start
    }

    @Override
    public void onRestart() {
        // billing has no work at activity restart
    }

    @Override
    public void onResume() {
        // billing has no work at activity resume
    }

    @Override
    public void onPause() {
        // billing has no work at activity pause
    }

    @Override
    public void onStop() {
        // billing has no work at activity stop
    }

    @Override
    public void onDestroy() {
        // dispose releases billing
    }

    /**
     * @return the channel config of the GOOGLE row of the channel config file
     */
    @Override
    public SDKChannelConfig getChannelConfig() {
        // No registered core gives null rather than an exception.
        ChannelCore core = CoreSdkManager.getInstance().getCore(CHANNEL, "CORE");
        return null == core ? null : core.getChannelConfig();
    }

    @Override
    public boolean isGooglePlayServiceAvailable(Context context) {
        // Only SUCCESS counts; any other status, such as services that need an update, gives
        // false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
