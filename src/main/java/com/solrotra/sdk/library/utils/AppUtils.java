/*
 * Reads the app's own package name and, through one package-manager lookup shared by both version
 * getters, its version name and code; a failed lookup is logged and becomes null or -1 instead of
 * an exception.
 */
package com.solrotra.sdk.library.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * App information from the package manager.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * @return versionName, or null when the package can't be read
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * @return versionCode, or -1 when the package can't be read
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Looks up the calling app's own package with flags 0, so only the basic fields are filled in;
     * the exception is caught here, so callers only ever see null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("getPackageInfo failed: " + e.getMessage());
            return null;
        }
    }
}
