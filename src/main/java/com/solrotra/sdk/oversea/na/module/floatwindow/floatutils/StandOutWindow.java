/*
 * Adds float windows to its context's window manager, keeps them by id in insertion order and
 * removes them after their leave animation. show wraps the body in a WindowView, hooks a touch
 * listener, adds the view and records the window. close drops the record at once, blocks touches
 * and schedules removal of the view after the animation's duration. Body touches go to the window
 * first; only if it accepts one does the host move the window or bring it to the front, as its
 * flags ask.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.constants.WindowFlags;

import java.util.LinkedHashMap;

/**
 * Host of float windows in the window manager of its context (the game activity): it adds a
 * window with its body, acts on the window's flags while its body is touched, and removes the
 * window after its leave animation.
 */
public class StandOutWindow {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * A main-looper handler runs the delayed removals on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Shown windows by id; the last one is in front. */
    private final LinkedHashMap<Integer, BaseFloatWindow> shownWindows = new LinkedHashMap<>();

    public StandOutWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    Context getContext() {
        return context;
    }

    boolean isShowing(BaseFloatWindow window) {
        // Identity check: another window object under the same id is not counted as shown.
        return shownWindows.get(window.id) == window;
    }

    /**
     * Shows the window with the given body and grows it in with its show animation. A window
     * already shown stays as it is.
     */
    public void show(BaseFloatWindow window, View body) {
        if (isShowing(window)) {
            return;
        }
        // A window shown directly carries no saved state.
        window.onCreate(null);
        WindowView windowView = new WindowView(context, window);
        windowView.addView(body);
        window.attach(windowView);
        // Set on the body rather than the WindowView, so touches its children consume never reach
        // the host.
        body.setOnTouchListener(new BodyTouchListener(window));
        // Cleared because close leaves ignoreTouch set on a window that may be shown again.
        window.ignoreTouch = false;
        windowManager.addView(windowView, window.getLayoutParams());
        // Recorded only after addView returns, so an exception there leaves no entry marking the
        // window as shown.
        shownWindows.put(window.id, window);
        // The window builds its animations here, so the show animation is read after this call.
        window.onAddedToLayout(windowView);
        body.startAnimation(window.getShowAnimation());
    }

    /**
     * Closes the window if it can close: it plays its exit animation (its hide animation with
     * FLAG_HIDE), then leaves the window manager and lets go of its body.
     */
    public void close(BaseFloatWindow window) {
        if (!window.canClose()) {
            return;
        }
        // Removed at once, so isShowing is false during the animation and a second close returns
        // early.
        shownWindows.remove(window.id);
        window.ignoreTouch = true;
        final WindowView windowView = window.windowView;
        // The body is the WindowView's only child, added in show.
        final View body = windowView.getChildAt(0);
        // Example: flags of 4 (FLAG_HIDE) select the hide animation, while flags of 2 or 0 select
        // the exit one.
        Animation leave = (window.getFlags() & WindowFlags.FLAG_HIDE) != 0
                ? window.getHideAnimation() : window.getExitAnimation();
        body.startAnimation(leave);
        // The animation's listener belongs to the window, so the removal is timed by its duration.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeViewImmediate(windowView);
                // Detaching the body once the window is gone lets a later show add the same body
                // to a fresh WindowView.
                windowView.removeView(body);
            }
        }, leave.getDuration());
    }

    /**
     * Re-adds the window so it is in front of the host's other windows.
     */
    private void bringToFront(BaseFloatWindow window) {
        // The last value of the linked map is the front window, and the loop walks to it.
        BaseFloatWindow front = null;
        for (BaseFloatWindow shown : shownWindows.values()) {
            front = shown;
        }
        if (front == window) {
            return;
        }
        // Removing and re-adding puts the view above the host's other windows; the map is then
        // reordered to match.
        windowManager.removeViewImmediate(window.windowView);
        windowManager.addView(window.windowView, window.getLayoutParams());
        shownWindows.remove(window.id);
        shownWindows.put(window.id, window);
    }

    /**
     * Touches on the body that its children do not take: the window decides whether the host
     * acts on them.
     */
    private class BodyTouchListener implements View.OnTouchListener {
        private final BaseFloatWindow window;
        private float lastRawX, lastRawY;

        BodyTouchListener(BaseFloatWindow window) {
            this.window = window;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!window.onTouch(window.windowView, v, event)) {
                return false;
            }
            int flags = window.getFlags();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are stored because they stay stable while the window
                    // moves under the finger.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((flags & WindowFlags.FLAG_BODY_MOVE) != 0) {
                        StandOutLayoutParams params = window.getLayoutParams();
                        // Example: a last raw x of 200 and a new one of 215 move the window 15 px
                        // right; the float difference is truncated to int.
                        params.x += (int) (event.getRawX() - lastRawX);
                        params.y += (int) (event.getRawY() - lastRawY);
                        windowManager.updateViewLayout(window.windowView, params);
                    }
                    // Updated even without FLAG_BODY_MOVE, so each delta starts from the previous
                    // event.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Re-adding the view ends the gesture, so this waits for the finger to lift.
                    if ((flags & WindowFlags.FLAG_BRING_TO_FRONT) != 0) {
                        bringToFront(window);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
