/*
 * Builds paths on the primary external storage: its root and the hidden SDK folder under it. Both
 * end in a separator, so a file name can be appended directly. The paths are built without
 * checking the mount state, which isSDCardEnable reports on its own.
 */
package com.solrotra.sdk.library.utils;

import android.os.Environment;

import java.io.File;

/**
 * Paths on the external storage (SD card).
 */
public final class SDCardUtils {

    /** Folder shared by the games using this SDK, so an account can be found again. */
    private static final String SHARE_DATA_FOLDER = ".rsdk";

    private SDCardUtils() {
    }

    public static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the external storage root, ending with a separator
     */
    @SuppressWarnings("deprecation")
    public static String getDataPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator;
    }

    /**
     * @return the SDK's shared folder on the external storage, ending with a separator
     */
    public static String getShareDataPath() {
        return getDataPath() + SHARE_DATA_FOLDER + File.separator;
    }
}
