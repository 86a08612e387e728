/*
 * Shows the float menu as the only AnimatedFloatWindow of its own StandOutWindow host; the menu
 * view is inflated once, in the constructor. Both buttons first ask FloatManager to restore the
 * ball's position and then close the menu window through the same host. Only the cancel path then
 * asks FloatManager to show the ball again.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.AnimatedFloatWindow;
import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.StandOutWindow;

/**
 * 悬浮菜单: shown when the ball is dropped on its target. "Hide" keeps the ball hidden until the
 * SDK shows it again; "Cancel" puts it back where the drag began. Either way it comes back at
 * that place.
 */
public class FloatMenuHelper {
    /**
     * Identifies the window inside this helper's own host, which holds only the menu, so it need
     * not differ from ids in other hosts.
     */
    private static final int MENU_WINDOW_ID = 1;

    private final StandOutWindow host;
    private final AnimatedFloatWindow window;
    private final View menuView;

    public FloatMenuHelper(Context context) {
        host = new StandOutWindow(context);
        window = new AnimatedFloatWindow(host, MENU_WINDOW_ID);
        menuView = LayoutInflater.from(context).inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_menu_layout", context), null);
        menuView.findViewById(ResourcesUtils.getID("rs_fm_hide_btn", context)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("FloatMenuHelper : hide float ball");
                // Restoring before closing sets the place the ball returns to when it is next
                // shown.
                FloatManager.getInstance().restoreFlowBallPosition(true);
                host.close(window);
            }
        });
        menuView.findViewById(ResourcesUtils.getID("rs_fm_cancel_btn", context)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("FloatMenuHelper : put float ball back");
                FloatManager.getInstance().restoreFlowBallPosition(true);
                host.close(window);
                // Runs after close has started, so the ball reappears while the menu plays its
                // leave animation.
                FloatManager.getInstance().showFlowBall();
            }
        });
    }

    /**
     * A second call while the menu is shown does nothing, since the host ignores a window it
     * already shows.
     */
    public void show() {
        host.show(window, menuView);
    }
}
