/*
 * Returns a device id that is generated on the first request and then read back from the
 * "rs_sdk_config" preferences. Every later call, across process restarts, gets the same string.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.content.Context;
import android.text.TextUtils;

import com.solrotra.sdk.library.utils.DeviceUtils;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The SDK device id: made once and kept in the "rs_sdk_config" preferences.
 */
public class DeviceIdUtil {

    private static final String KEY_DEVICE_ID = "sdk_device_id";

    private final Context context;

    public DeviceIdUtil(Context context) {
        this.context = context;
    }

    /**
     * Made from the ANDROID_ID when the device has one, so a reinstall gives the same id (the
     * server finds a guest account by it); else a random UUID.
     */
    public String getSDKDeviceId() {
        SPHelper sp = new SPHelper(context, "rs_sdk_config");
        String id = sp.getString(KEY_DEVICE_ID, null);
        // An empty or absent stored value means no id has been made yet. nameUUIDFromBytes is
        // deterministic (a type 3, MD5-based UUID), so the same ANDROID_ID always yields the same
        // id, while the random fallback differs each time it is generated.
        if (TextUtils.isEmpty(id)) {
            String androidId = DeviceUtils.getAndroidID(context);
            id = TextUtils.isEmpty(androidId)
                    ? UUID.randomUUID().toString()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            sp.put(KEY_DEVICE_ID, id);
        }
        return id;
    }
}
