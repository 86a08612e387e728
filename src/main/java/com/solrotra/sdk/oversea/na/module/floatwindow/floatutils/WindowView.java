/*
 * The container each float window is added as; FLAG_DECORATION in the window's flags gives it the
 * frame background, otherwise it stays plain.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils;

import android.content.Context;
import android.widget.FrameLayout;

import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.constants.WindowFlags;

/**
 * The view a float window is added to the window manager as; it holds the window's body.
 */
public class WindowView extends FrameLayout {

    public WindowView(Context context, BaseFloatWindow window) {
        super(context);
        // Flags are read once at construction, so a later change of flags neither adds nor drops
        // the frame.
        if ((window.getFlags() & WindowFlags.FLAG_DECORATION) != 0) {
            setBackgroundResource(ResourcesUtils.getDrawableID("rastar_sdk_float_window_frame_bg", context));
        }
    }
}
