/*
 * Robolectric uses this method in place of GoogleApiAvailability's availability check in any test
 * that lists this class in its @Config shadows, so those tests always see ConnectionResult.SUCCESS
 * whatever the context.
 */
package com.veltalio.ygtw;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with Google Play services: the tests' own answer to the availability check. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
