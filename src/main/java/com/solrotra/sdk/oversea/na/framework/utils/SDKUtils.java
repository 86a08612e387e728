/*
 * Static helpers that Base64-encode and decode UTF-8 text for protocol fields and stored data, and
 * that read the device id, locale, time zone and clock. All four public encode and decode methods
 * share one private encode and one private decode, so protocol and local data use the same format
 * and each can decode the other's output.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.solrotra.sdk.library.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Protocol helpers: the encoding of protocol fields and stored data (Base64 of the UTF-8 text,
 * the server uses the same), the device id and the device's language, time zone and time.
 */
public final class SDKUtils {

    private SDKUtils() {
    }

    /**
     * Encodes a protocol field (e.g. "uinfo") or stored value.
     */
    public static String encodeSpecial(String text) {
        return encode(text);
    }

    /**
     * Decodes what {@link #encodeSpecial} or the server encoded; "" when it isn't Base64.
     */
    public static String decodeSpecial(String text) {
        return decode(text);
    }

    /**
     * Encodes data written to local files (the account file on the SD card).
     */
    public static String encodeLocalInfo(String text) {
        return encode(text);
    }

    /**
     * Decodes what {@link #encodeLocalInfo} wrote; "" when it isn't Base64.
     */
    public static String decodeLocalInfo(String text) {
        return decode(text);
    }

    /**
     * @return the SDK device id (see {@link DeviceIdUtil})
     */
    public static String getDeviceId(Context context) {
        return new DeviceIdUtil(context).getSDKDeviceId();
    }

    /**
     * @return the device language, with the country when there is one, e.g. "en", "zh-TW"
     */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // For example, language "zh" with country "TW" gives "zh-TW", and a locale with no country
        // gives just its language, such as "en".
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * @return the device time zone id, e.g. "Asia/Taipei"
     */
    public static String getTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return the device time in seconds
     */
    public static long getTimeStamp() {
        // Integer division drops the milliseconds; for example, 12345 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    /** null and "" stay as they are. */
    private static String encode(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // NO_WRAP keeps the output on one line with no trailing newline, which suits a single
        // request field. For example, "hi" becomes "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String decode(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad characters or
            // padding. That case is logged and returned as "", so a caller gets the same value for
            // bad input as for an empty result.
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LogUtils.e("decode failed, not Base64: " + e.getMessage());
            return "";
        }
    }
}
