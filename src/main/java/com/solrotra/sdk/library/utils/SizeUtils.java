/*
 * Converts dp to pixels with the display density.
 */
package com.solrotra.sdk.library.utils;

import android.content.Context;

/**
 * Unit conversion.
 */
public final class SizeUtils {

    private SizeUtils() {
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values; e.g. 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dpValue * density + 0.5f);
    }
}
