/*
 * Answers questions about the screen and an activity's window that matter when placing overlays:
 * whether there is a display cutout, how tall the status bar is, and whether the window is full
 * screen.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Screen shape helpers for windows drawn over the game.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * @return true when the activity's screen has a display cutout (notch); API 28+
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // getRootWindowInsets returns null until the decor view is attached, so a call made before
        // then reports no notch.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * @return the status bar height in pixels, 0 when the system defines none
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimen in the "android" package. getIdentifier returns 0 when
        // it is absent, which is why the id > 0 test is needed.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * @return true when the activity's window hides the status bar (FLAG_FULLSCREEN)
     */
    public static boolean isFullScreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
