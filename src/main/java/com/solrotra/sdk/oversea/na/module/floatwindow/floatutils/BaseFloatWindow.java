/*
 * Base of the windows a StandOutWindow host shows. On show the host calls onCreate, builds a
 * WindowView and passes it to attach, then adds it with getLayoutParams. It then calls
 * onAddedToLayout and plays the show animation. While the window is shown, body touches pass
 * through onTouch and getFlags; on close the host sets ignoreTouch and plays the hide or exit
 * animation.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A window shown by a StandOutWindow host. The subclass gives its flags, layout parameters,
 * touch handling and animations.
 */
public abstract class BaseFloatWindow {
    protected final StandOutWindow standOutWindow;
    /** Identifies the window in its host: one window per id is shown at a time. */
    protected final Integer id;
    /**
     * Starts centred and sized to its content, built from the host's context in the constructor.
     */
    protected StandOutLayoutParams layoutParams;
    /** Set by the host while the window is leaving, so it takes no more touches. */
    protected boolean ignoreTouch;
    protected WindowView windowView;

    public BaseFloatWindow(StandOutWindow standOutWindow, Integer id) {
        this.standOutWindow = standOutWindow;
        this.id = id;
        this.layoutParams = new StandOutLayoutParams(standOutWindow.getContext());
    }

    /**
     * Called by the host before the window's view is built.
     */
    protected abstract void onCreate(Bundle savedState);

    /**
     * Called by the host with the view it built for this window.
     */
    public void attach(WindowView windowView) {
        this.windowView = windowView;
    }

    public abstract StandOutLayoutParams getLayoutParams();

    public abstract int getFlags();

    /**
     * A touch on the body; returning true lets the host act on it (move, bring to front).
     */
    protected abstract boolean onTouch(WindowView window, View view, MotionEvent event);

    /**
     * Called once the window's view is in the window manager.
     */
    public abstract void onAddedToLayout(FrameLayout rootLayout);

    /**
     * A window can be closed while its host shows it.
     */
    public boolean canClose() {
        // Identity with the host's entry for this id decides, so another window object under the
        // same id does not count.
        return standOutWindow.isShowing(this);
    }

    public abstract Animation getShowAnimation();

    public abstract Animation getHideAnimation();

    public abstract Animation getExitAnimation();
}
