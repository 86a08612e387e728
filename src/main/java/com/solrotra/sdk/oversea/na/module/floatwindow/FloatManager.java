/*
 * Keeps one process-wide floating ball: init builds the ball view, its drop target and an
 * orientation listener once, and later calls reuse them. showFlowBall and hideFlowBall set the
 * shown flag, while handleResume and handlePause only show or hide the view when that flag is
 * already set, so the flag outlives a pause. Tapping the ball, or calling openFloatWindow, starts
 * the float window activity for a result from the SDK's current activity. release disables the
 * listener and drops the singleton, so the next getInstance returns a new manager that needs init
 * again.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.OrientationEventListener;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.ScreenUtils;
import com.solrotra.sdk.library.utils.SizeUtils;
import com.solrotra.sdk.oversea.na.api.RSFunctionViewType;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManagerImpl;
import com.solrotra.sdk.oversea.na.module.floatwindow.activity.RSFloatWindowActivity;
import com.solrotra.sdk.oversea.na.module.floatwindow.ball.FloatBallView;
import com.solrotra.sdk.oversea.na.module.floatwindow.ball.FloatBallTargetView;
import com.solrotra.sdk.oversea.na.module.user.UserManager;

public class FloatManager {

    /**
     * Only createInstance assigns this, under the class lock; release sets it back to null.
     */
    private static FloatManager instance;
    public FloatBallTargetView dropTarget;
    private FloatBallView floatBallController; // 悬浮球的物理控制器
    private FloatMenuHelper menuHelper;        // 悬浮菜单
    private Context context;                   // 上下文
    private boolean initialized = false;       // 标记是否完成过初始化
    /**
     * Only showFlowBall sets this and only hideFlowBall clears it; handlePause hides the view but
     * leaves it true, which is what lets handleResume show the ball again.
     */
    private boolean flowBallShown = false;     // 标记悬浮球是否已经显示

    /**
     * Holds a Configuration orientation value, not degrees, so the listener acts only on a real
     * portrait and landscape switch and ignores small angle changes.
     */
    private int orientation;                   // 记录当前屏幕方向

    private OrientationEventListener orientationListener; // 屏幕方向改变监听器

    /**
     * Passed to startActivityForResult so the float window's result comes back under this code.
     */
    private static final int REQUEST_CODE = RSCallbackManagerImpl.RequestCodeOffset.RSFloatWindow.toRequestCode();

    private FloatManager() {
    }

    private static FloatManager createInstance() {
        synchronized (FloatManager.class) {
            if (null == instance) {
                instance = new FloatManager();
            }
            return instance;
        }
    }

    public static FloatManager getInstance() {
        // Once the instance exists this path skips the lock; createInstance checks again inside
        // the lock, so two first callers racing here get the same object.
        if (null == instance) {
            return createInstance();
        }
        return instance;
    }

    /**
     * 初始化悬浮球，并监听屏幕方向变化
     */
    public void init(Context c) {
        LogUtils.d("FloatManager : init().");
        // The context is replaced on every call, even after the first, and restoreFlowBallPosition
        // and the listener read this field.
        this.context = c;
        // 初始化悬浮球控制器
        if (!initialized) {
            // Everything in this block runs only once per manager; a second init call only updates
            // the context.
            floatBallController = new FloatBallView(c);
            floatBallController.setListener(new FloatBallView.FloatBallListener() {

                @Override
                public void onBallClick() {
                    // 打开悬浮窗
                    openFloatWindow(null);
                }

            });
            orientation = context.getResources().getConfiguration().orientation;
            if (null == orientationListener) {
                orientationListener = new OrientationEventListener(context) {
                    private int currentOrientation;

                    @Override
                    public void onOrientationChanged(int orientationDegrees) {

                        // Example: the device turns from portrait to landscape while the ball is
                        // shown, so the ball jumps to x 0 at half the new screen height, is made
                        // visible, and a drag in progress is cancelled with the drop target reset.
                        currentOrientation = context.getResources().getConfiguration().orientation;

                        if (orientation != currentOrientation) {
                            orientation = currentOrientation;
                            if (flowBallShown) {
                                floatBallController.moveTo(0, ScreenUtils.getScreenHeight(context) / 2);
                                floatBallController.setBallVisible(true);
                                if (floatBallController.isDragging) {
                                    dropTarget.reset();
                                    floatBallController.isDragging = false;
                                }
                            }
                        }
                    }
                };
            }
            // Without an orientation sensor the listener is never enabled, so rotation does not
            // move the ball.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // The listener above reads this field only while the ball is shown and dragging, which
            // needs init to have finished.
            dropTarget = new FloatBallTargetView(c);
            initialized = true;
        }
    }

    /**
     * 显示悬浮球
     */
    public void showFlowBall() {
        // 检测悬浮球是否开启
        if (flowBallShown || floatBallController == null || !CoreSdkManager.getInstance().floatEnabled) {
            return;
        }
        LogUtils.d("FloatManager : showFlowBall()");
        // The red dot is worked out again on every show, so binding an account removes it the next
        // time the ball appears.
        floatBallController.setRedVisible(shouldShowRedDot());
        floatBallController.show();
        flowBallShown = true;
    }

    /**
     * 隐藏悬浮球
     */
    public void hideFlowBall() {
        // 如果没有显示则不做后续操作
        if (!flowBallShown || floatBallController == null) {
            return;
        }
        LogUtils.d("FloatManager : hideFlowBall()");
        floatBallController.hide();
        flowBallShown = false;
    }

    /**
     * 打开悬浮窗，可传入要显示的界面类型
     */
    public void openFloatWindow(RSFunctionViewType type) {
        // The SDK's current activity launches the window and receives its result; a null type, as
        // a ball tap passes, leaves the extra out and the window opens its default page.
        Activity activity = CoreSdkManager.getInstance().getActivity();
        Intent intent = new Intent(activity, RSFloatWindowActivity.class);
        if (null != type) {
            intent.putExtra(RSFloatWindowActivity.EXTRA_FLOW_VIEW_TYPE, type);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 处理Activity的OnResume事件
     */
    public void handleResume() {
        // 检测悬浮球是否开启
        if (!flowBallShown || floatBallController == null || !CoreSdkManager.getInstance().floatEnabled) {
            return;
        }
        // Unlike showFlowBall, this only shows a ball already marked shown and leaves the flag as
        // it is.
        LogUtils.d("FloatManager : handle OnResume -> showFlowBall");
        floatBallController.setRedVisible(shouldShowRedDot());
        floatBallController.show();
    }

    /**
     * 处理Activity的OnPause事件
     */
    public void handlePause() {
        // 如果没有显示则不做后续操作
        if (!flowBallShown || floatBallController == null) {
            return;
        }
        // The flag stays true here, so the next handleResume brings the ball back.
        LogUtils.d("FloatManager : handle on pause -> hideFlowBall.");
        floatBallController.hide();
    }

    private boolean shouldShowRedDot() {
        // 未绑定账号时返回true
        return !UserManager.getInstance().hasBoundAccount();
    }

    public void release() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        floatBallController = null;
        // After this, the manager must not be used; getInstance builds a fresh one whose ball is
        // null until init runs.
        instance = null;
    }

    /**
     * 打开悬浮菜单
     */
    public void initMenu(Context c) {

        // A new menu helper is built on every call, and the ball is hidden before the menu
        // appears.
        menuHelper = new FloatMenuHelper(c);

        hideFlowBall();// 隐藏悬浮球

        menuHelper.show();// 打开菜单

    }

    /**
     * 保存悬浮球的初始位置，或将悬浮球移到初始位置所在一侧的屏幕边缘
     *
     * @param save 为true时保存初始位置，为false时移动悬浮球
     */
    public void restoreFlowBallPosition(boolean save) {
        // Defaults are x 0 and half the screen height. For example, on a 1080-wide screen a stored
        // x of 700 is past 540, so the ball moves to the right edge, 42 dp in from x 1080.
        int defaultY = ScreenUtils.getScreenHeight(context) / 2;
        int lastPositionX = CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_first_x", 0);
        int lastPositionY = CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_first_y", defaultY);

        // Saving copies the first-position values into the rs_float_ball_y and rs_float_ball_X
        // keys and does not move the ball.
        if (save) {
            CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_y", lastPositionY);
            CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_X", lastPositionX);
        } else {
            // Moving needs init to have run and release not to have run, since it calls the ball
            // controller directly.
            if (lastPositionX > (ScreenUtils.getScreenWidth(context) / 2)) {
                floatBallController.moveTo(ScreenUtils.getScreenWidth(context) - SizeUtils.dp2px(context, 42), lastPositionY);
            } else {
                floatBallController.moveTo(0, lastPositionY);
            }
        }

    }

}
