/*
 * Holds a null-tolerant emptiness check for any CharSequence; blank text such as " " counts as not
 * empty.
 */
package com.solrotra.sdk.library.utils;

/**
 * String checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
