package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.window.WindowTypeHelper;

/**
 * Window parameters of a float window: wrapped to its content and centred on the screen.
 */
public class StandOutLayoutParams extends WindowManager.LayoutParams {

    public StandOutLayoutParams(Context context) {
        // Not focusable keeps key input with the game; not touch modal passes touches outside the
        // window to the game below.
        super(WRAP_CONTENT, WRAP_CONTENT, WindowTypeHelper.getWindowType(context),
                FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        gravity = Gravity.CENTER;
    }
}
