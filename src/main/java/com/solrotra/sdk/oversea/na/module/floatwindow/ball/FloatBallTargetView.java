/*
 * Keeps a drop-target overlay in the window manager while the float ball is dragged. The window
 * takes its bounds from static fields of FloatBallView, so those must be computed before show().
 * hide() and reset() take the overlay out again. A redVisible flag selects between the normal and
 * red image and text, and an attached flag makes repeated show or hide calls harmless.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.ball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.window.WindowTypeHelper;

/**
 * The drop target shown near the bottom of the screen while the float ball is dragged. It covers
 * the area FloatBallView tests the finger against; dropping the ball on it opens the float menu.
 */
public class FloatBallTargetView {
    private final Context context;
    private final WindowManager windowManager;
    private final View rootView;
    private final ImageView targetImage;
    private final TextView targetText;
    /**
     * Reused on every show(); its position and size are filled in from the ball's bounds just
     * before the view is added.
     */
    private final WindowManager.LayoutParams layoutParams;

    /**
     * Tracks whether rootView is in the window manager, so addView never runs twice and
     * removeViewImmediate never runs on a view that is absent.
     */
    private boolean attached = false;
    /**
     * 球是否在目标区域内（红色状态）
     */
    private boolean redVisible = false;

    public FloatBallTargetView(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_ball_target_layout", context), null);
        targetImage = rootView.findViewById(ResourcesUtils.getID("rs_fl_target_img", context));
        targetText = rootView.findViewById(ResourcesUtils.getID("rs_fl_target_tv", context));
        // Neither focusable nor touchable, so the drag in progress keeps going to the ball's
        // window. Layout in screen and no limits let x/y use the full-screen pixels of the bounds.
        layoutParams = new WindowManager.LayoutParams(0, 0, WindowTypeHelper.getWindowType(context),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's corner, matching the
        // coordinates of the bounds.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Draws the normal image and text up front: redVisible starts false, so
        // setRedVisible(false) would return early without drawing.
        applyState();
    }

    /**
     * Shows the target over the area computed by the ball's last show().
     */
    public void show() {
        if (attached) {
            return;
        }
        // Example: bounds of left 100, top 1500, right 400 and bottom 1800 give a window at (100,
        // 1500) that is 300 wide and 300 high.
        layoutParams.x = FloatBallView.leftBound;
        layoutParams.y = FloatBallView.topBound;
        layoutParams.width = FloatBallView.rightBound - FloatBallView.leftBound;
        layoutParams.height = FloatBallView.bottomBound - FloatBallView.topBound;
        windowManager.addView(rootView, layoutParams);
        attached = true;
    }

    public void hide() {
        if (attached) {
            // The immediate removal takes the target off the screen at once, instead of on a later
            // layout pass.
            windowManager.removeViewImmediate(rootView);
            attached = false;
        }
    }

    /**
     * Red while the finger is inside the target. Called on every move event, shown or not, so it
     * only redraws on a change.
     */
    public void setRedVisible(boolean visible) {
        // Skipping an unchanged state avoids reloading the drawable and the text on every move.
        if (redVisible == visible) {
            return;
        }
        redVisible = visible;
        applyState();
    }

    /**
     * Drops a drag cut short (rotation): removes the target and clears its red state.
     */
    public void reset() {
        // Hides first, then clears the red state, so the next show starts in the normal look.
        hide();
        setRedVisible(false);
    }

    private void applyState() {
        targetImage.setImageResource(ResourcesUtils.getDrawableID(
                redVisible ? "rastar_sdk_float_target_red" : "rastar_sdk_float_target_normal", context));
        targetText.setText(ResourcesUtils.getStringID(
                redVisible ? "rastar_sdk_float_target_release" : "rastar_sdk_float_target_drag", context));
    }
}
