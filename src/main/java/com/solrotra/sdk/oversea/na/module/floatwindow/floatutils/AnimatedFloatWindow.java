/*
 * Builds a float window on BaseFloatWindow that scales its content in and out around its center.
 * Both animations are created when the window is added to its layout, so the show, hide and exit
 * getters return null until onAddedToLayout has run, and each later call rebuilds them. Listeners
 * on both animations set a shared animating flag while one plays, and canClose refuses to close
 * during that time.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.constants.WindowFlags;

/**
 * A float window that grows in when shown and shrinks out when hidden or closed.
 */
public class AnimatedFloatWindow extends BaseFloatWindow {
    /**
     * Set by the listeners of both animations; canClose reads it to block closing in the middle of
     * an animation.
     */
    private boolean animating;
    private Animation show;
    private Animation hide;

    public AnimatedFloatWindow(StandOutWindow standOutWindow, Integer id) {
        super(standOutWindow, id);
    }

    @Override
    protected void onCreate(Bundle savedState) {
    }

    @Override
    public void attach(WindowView windowView) {
        super.attach(windowView);
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    public int getFlags() {
        // The four flags are combined with OR into one bit mask.
        return WindowFlags.FLAG_DECORATION | WindowFlags.FLAG_BODY_MOVE | WindowFlags.FLAG_HIDE | WindowFlags.FLAG_BRING_TO_FRONT;
    }

    @Override
    protected boolean onTouch(WindowView window, View view, MotionEvent event) {
        // Returns true unless the inherited ignoreTouch flag is set.
        return !ignoreTouch;
    }

    @Override
    public void onAddedToLayout(final FrameLayout rootLayout) {
        prepareAnimations();
    }

    private void prepareAnimations() {
        createAnimations();
    }

    @Override
    public boolean canClose() {
        if (animating) {
            return false;
        }
        return super.canClose();
    }

    private void createAnimations() {
        // Old animations are cancelled before their references are replaced by the rebuilt pair.
        if (hide != null) {
            hide.cancel();
        }
        if (show != null) {
            show.cancel();
        }

        // create hide animation (shrink out)
        hide = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Keeps the final scale of 0 after the animation ends, so the content stays shrunk instead
        // of snapping back to full size.
        hide.setFillAfter(true);
        hide.setDuration(300);
        hide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });

        // create show animation (grow in)
        show = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Starts at 0.1 rather than 0, so content grows from a tenth of its size to full size over
        // 300 ms and, with fill after, stays at full size.
        show.setFillAfter(true);
        show.setDuration(300);
        show.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
    }

    @Override
    public Animation getShowAnimation() {
        return show;
    }

    @Override
    public Animation getHideAnimation() {
        return hide;
    }

    @Override
    public Animation getExitAnimation() {
        // Closing reuses the same shrink animation object as hiding.
        return hide;
    }
}
