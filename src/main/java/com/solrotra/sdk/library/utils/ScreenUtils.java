/*
 * Gives the display's full pixel size and the current orientation. Width and height each come from
 * a real-size query of the default display, so they include system bars and follow the current
 * rotation.
 */
package com.solrotra.sdk.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Screen size and orientation.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return the full screen width in pixels (system bars included)
     */
    public static int getScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    /**
     * @return the full screen height in pixels (system bars included)
     */
    public static int getScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @SuppressWarnings("deprecation")
    private static Point getRealSize(Context context) {
        // getRealSize fills this Point in place: x is the width, y the height.
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
