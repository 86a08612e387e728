/*
 * Gives the one window type used for the SDK's float windows; the context is ignored and the
 * answer is always the plain application window type.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.window;

import android.content.Context;
import android.view.WindowManager;

/**
 * Window type of the SDK's float windows (the ball, its drop target, the float menu).
 */
public class WindowTypeHelper {

    /**
     * The float windows are added to the game activity's own window manager (the context is that
     * activity), so they are application windows: they need no overlay permission and go away
     * with the activity.
     */
    public static int getWindowType(Context context) {
        return WindowManager.LayoutParams.TYPE_APPLICATION;
    }
}
