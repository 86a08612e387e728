/*
 * Reads the secure-settings Android ID and the build model, and neither getter ever returns null:
 * a missing value becomes "".
 */
package com.solrotra.sdk.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device information.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * @return Settings.Secure.ANDROID_ID, "" when the device has none
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * @return the device model without surrounding blanks, e.g. "Pixel 7"
     */
    public static String getModel() {
        String model = Build.MODEL;
        // A null model maps to "" like the ID, so callers can concatenate or compare without a
        // null check.
        return model == null ? "" : model.trim();
    }
}
