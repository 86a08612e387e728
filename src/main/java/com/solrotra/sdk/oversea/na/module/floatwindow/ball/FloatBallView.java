/*
 * Puts a draggable floating ball in its own window over the app and manages how it looks and where
 * it sits. setListener must run before show(), because it inflates the views and builds the window
 * manager and layout params that show, moveTo and setBallVisible all depend on. show adds the
 * window at a saved edge position, reveals the full ball and starts a timer that later collapses
 * it to a half image on its side. Touches drive the rest: dragging moves the window and saves its
 * position, and nearing the drop area at the bottom centre vibrates once. Releasing then either
 * clicks, snaps the ball to the nearer edge, or, inside the drop area, calls FloatManager's
 * initMenu.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.ScreenUtils;
import com.solrotra.sdk.library.utils.SizeUtils;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.WindowUtils;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.window.WindowTypeHelper;

public class FloatBallView {
    private FloatBallListener listener = null;

    /**
     * Building the views and layout params happens here, not in the constructor, so nothing in
     * show, hide or the touch handling works until this has run once.
     */
    public void setListener(FloatBallListener listener) {
        this.listener = listener;
        initViews();
        initLayoutParams();
    }

    private View rootView;
    private ImageView logoButton;
    private ImageView outImage;
    private ImageView redImage;
    private ImageView leftButton;
    private ImageView rightButton;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private Context context;

    /**
     * True between addView in show and removeViewImmediate in hide; it keeps both from adding or
     * removing the view twice.
     */
    private boolean attached = false;
    /**
     * 红点是否可视
     */
    private boolean redVisible = true;
    /**
     * Bound to the looper of the thread that constructs this object, so the timer's collapse runs
     * on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private static final String TAG = "FloatBallView";

    /**
     * 隐藏悬浮球
     */
    private CountDownTimer hideTimer = new CountDownTimer(HIDE_TIMEOUT_MS, TICK_INTERVAL_MS) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        // Fires 2.5 s after start() unless a touch-down or hide() cancels it; the collapse is
        // posted through handler rather than run inline, and onTick is empty because only the end
        // matters.
        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setBallVisible(false);
                }
            });
        }
    };

    //获取是否有刘海屏
    private boolean isNotchScreen = false;
    //statusbar高度
    private int statusBarHeight = 0;
    //是否拖动
    public boolean isDragging = false;

    /**
     * Bounds
     */
    public static int leftBound, rightBound, topBound, bottomBound;
    /**
     * Size of the drop area in dp, read by computeUnderViewBounds; being static, a change affects
     * every instance at its next show().
     */
    public static float underViewWidthDp = 100;
    public static float underViewHeightDp = 100;
    private static final int HIDE_TIMEOUT_MS = 2500;
    private static final int TICK_INTERVAL_MS = 1000;

    /**
     * 在 DelView部分
     */
    private boolean inUnderView = false;

    /**
     * 是否已进入 DelView 区域并触发过振动
     */
    private boolean underViewActivated = false;


    public FloatBallView(Context context) {
        this.context = context;
    }

    public void show() {
        if (!attached) {
            windowManager.addView(rootView, layoutParams);
            // After adding, the saved x is snapped: anything right of mid-screen goes to the right
            // edge (screen width minus 42 dp, e.g. 1080 − 126 = 954 when 42 dp is 126 px),
            // anything else to 0; y is reused as stored, defaulting to half the screen height.
            attached = true;
            //初始位置
            moveTo(CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_X", 0) > ScreenUtils.getScreenWidth(context) / 2 ? ScreenUtils.getScreenWidth(context) - SizeUtils.dp2px(context, 42) : 0,
                    CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_y", ScreenUtils.getScreenHeight(context) / 2));
            setBallVisible(true);
        }
        // Runs on every call, even when already attached, restarting the countdown and re-showing
        // the ball; bounds are then recomputed so a screen size change between calls is picked up.
        hideTimer.start();
        setBallVisible(true);

        computeUnderViewBounds();
    }

    public void setRedVisible(boolean visible) {
        redVisible = visible;
    }

    public void hide() {
        if (attached) {
            // The window is removed synchronously and the pending collapse cancelled, so no
            // collapse is scheduled against the removed view.
            windowManager.removeViewImmediate(rootView);
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            attached = false;
        }
    }

    private void initViews() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // Layout, ids and drawables are looked up by name through ResourcesUtils, so these strings
        // must match the resource names exactly.
        rootView = LayoutInflater.from(context).inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_ball_layout", context), null);
        logoButton = rootView.findViewById(ResourcesUtils.getID("rs_fl_logo_btn", context));
        outImage = rootView.findViewById(ResourcesUtils.getID("rs_fb_out_img", context));
        redImage = rootView.findViewById(ResourcesUtils.getID("rs_fl_red_img", context));
        leftButton = rootView.findViewById(ResourcesUtils.getID("rs_fl_logo_left_btn", context));
        rightButton = rootView.findViewById(ResourcesUtils.getID("rs_fl_logo_right_btn", context));
        rootView.setOnTouchListener(touchListener);
        rootView.setOnClickListener(clickListener);

        // HK builds swap in a different set of drawables; in both branches leftButton takes the
        // ..._right image and rightButton the ..._left one.
        if (CoreSdkManager.getInstance().sdkInfo.isHk) {
            logoButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_hk_logo", context));
            leftButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_logo_hk_right", context));
            rightButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_logo_hk_left", context));
        } else {
            logoButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_logo", context));
            leftButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_logo_right", context));
            rightButton.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_ball_logo_left", context));
        }
    }

    private void initLayoutParams() {
        //是否有刘海屏
        isNotchScreen = WindowUtils.hasNotch(CoreSdkManager.getInstance().getActivity());
        //状态栏高度
        statusBarHeight = WindowUtils.getStatusBarHeight(context);

        // Not focusable and not touch-modal, so key input stays with the app and touches outside
        // the ball pass to windows beneath; WRAP_CONTENT keeps the window the size of the ball.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowTypeHelper.getWindowType(context), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
        // On notched screens the window is laid out fullscreen and y is not clamped; otherwise y
        // is raised to at least the status bar height, e.g. a saved y of 30 with a 72 px status
        // bar becomes 72.
        if (isNotchScreen) {
            //全屏显示
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // moveTo and the half-screen checks rely on.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        int startX = CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_X", 0) > ScreenUtils.getScreenWidth(context) / 2 ? ScreenUtils.getScreenWidth(context) - SizeUtils.dp2px(context, 42) : 0;
        int startY = CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_y", ScreenUtils.getScreenHeight(context) / 2);
        layoutParams.x = startX;
        layoutParams.y = isNotchScreen ? startY : (startY < statusBarHeight ? statusBarHeight : startY);
    }


    /**
     * 位置改变
     */
    public void moveTo(int x, int y) {
        // No-op until setListener has built the view and params.
        if (windowManager == null || layoutParams == null || rootView == null) {
            return;
        }
        layoutParams.x = x;
        layoutParams.y = isNotchScreen ? y : (y < statusBarHeight ? statusBarHeight : y);
        //保存悬浮按钮位置
        CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_y", y);
        // Preferences receive the requested y, not the clamped one, so the status-bar clamp is
        // applied again when the position is next restored.
        CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_X", x);
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * 悬浮球是否可视
     */
    public void setBallVisible(boolean visible) {
        if (windowManager == null || layoutParams == null || rootView == null) {
            return;
        }
        // Full state shows the logo, outer ring and, if redVisible, the red dot, hides both half
        // images and plays a short pulse.
        if (visible) {
            logoButton.setVisibility(View.VISIBLE);
            outImage.setVisibility(View.VISIBLE);
            if (redVisible) {
                redImage.setVisibility(View.VISIBLE);
            } else {
                redImage.setVisibility(View.GONE);
            }
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            playPulseAnimation();
        } else {
            logoButton.setVisibility(View.GONE);
            outImage.setVisibility(View.GONE);
            redImage.setVisibility(View.GONE);
            // Collapsed state keeps only the half image for the side the window sits on: x past
            // half the screen width shows rightButton, otherwise leftButton.
            if (layoutParams.x > ScreenUtils.getScreenWidth(context) / 2) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setAlpha(100);
                leftButton.setVisibility(View.GONE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setAlpha(100);
                rightButton.setVisibility(View.GONE);
            }
        }
        // updateViewLayout throws when the view is not attached, for instance if setBallVisible is
        // called before show; the error is only logged.
        try {
            windowManager.updateViewLayout(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG + " --> updateViewLayout --> " + e.toString());
        }
    }

    /**
     * 播放呼吸动画
     */
    private void playPulseAnimation() {
        outImage.setVisibility(View.VISIBLE);
        // Scales the outer ring from 80% to full size about its centre over 300 ms, once per call.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);

        outImage.startAnimation(scaleAnimation);
    }

    //处理点击事件
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // rootView is the only view given this listener, and listener is whatever setListener
            // received.
            if (v.getId() == rootView.getId()) {
                listener.onBallClick();
            }
        }
    };
    //按住移动
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Raw coordinates are screen-relative, unlike getX/getY, so movement stays correct while
        // the window itself moves under the finger.
        float downRawX, downRawY;
        float moveRawX, moveRawY;
        float deltaX, deltaY;

        // startRaw* keeps the touch-down point for the tap test on release, while downRaw* is
        // advanced on every move to hold the previous point.
        float startRawX, startRawY;

        @SuppressLint("WrongConstant")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Touch-down pauses the collapse timer and restores the full ball so it stays
                // visible while held.
                case MotionEvent.ACTION_DOWN:
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    setBallVisible(true);
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();

                    startRawX = event.getRawX();
                    startRawY = event.getRawY();

                    saveLastPosition((int) startRawX, (int) startRawY);
                    break;
                case MotionEvent.ACTION_UP:
                    // Release first hides the drop target if a drag had shown it.
                    if (FloatManager.getInstance().dropTarget != null) {
                        if (isDragging) {
                            FloatManager.getInstance().dropTarget.hide();
                            isDragging = false;
                        }
                    }
                    // Released inside the drop area: initMenu is called and both drop-area flags
                    // reset, and the ball is neither snapped nor is the timer restarted.
                    if (inUnderView) {
                        FloatManager.getInstance().initMenu(context);
                        inUnderView = false;
                        underViewActivated = false;
                    } else {
                        // Travel under 12 px on both axes counts as a tap, e.g. down at (500, 800)
                        // and up at (508, 805) clicks; otherwise the timer restarts and x snaps to
                        // the edge on the side of the release point.
                        if (Math.abs(event.getRawX() - startRawX) < 12.0f && Math.abs(event.getRawY() - startRawY) < 12.0f) {
                            rootView.performClick();
                        } else {
                            if (hideTimer != null) {
                                hideTimer.start();
                            }
                            if (event.getRawX() > ScreenUtils.getScreenWidth(context) / 2) {
                                moveTo(ScreenUtils.getScreenWidth(context) - SizeUtils.dp2px(context, 42), layoutParams.y);
                            } else {
                                moveTo(0, layoutParams.y);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveRawX = event.getRawX();
                    moveRawY = event.getRawY();

                    // Each move applies only the delta since the previous event, so the window
                    // follows the finger step by step.
                    deltaX = moveRawX - downRawX;
                    deltaY = moveRawY - downRawY;

                    double distance = distance(Double.valueOf(deltaX), Double.valueOf(deltaY));

                    moveTo(layoutParams.x + (int) deltaX, layoutParams.y + (int) deltaY);
                    downRawX = moveRawX;
                    downRawY = moveRawY;
                    if (!isDragging) {
                        // The drop target appears once a single move step exceeds 10 px; this
                        // measures the step since the previous event, not total travel.
                        if (distance > 10) {
                            if (FloatManager.getInstance().dropTarget != null) {
                                FloatManager.getInstance().dropTarget.show();
                                isDragging = true;
                                LogUtils.d("underView :" + "Left -->" + leftBound + ",Right -->" + rightBound + ",Top -->" + topBound + ",Bottom -->" + bottomBound);
                            }
                        }
                    }
                    // Hit test uses the finger's raw position against the static bounds, with
                    // strict inequalities so the edges count as outside; vibration and the red
                    // highlight fire once on entry, latched by underViewActivated until the finger
                    // leaves.
                    if (downRawX > leftBound && downRawX < rightBound) {
                        if (downRawY > topBound && downRawY < bottomBound) {
                            inUnderView = true;
                            if (!underViewActivated) {
                                vibrate(context, 100);
                                underViewActivated = true;
                                FloatManager.getInstance().dropTarget.setRedVisible(true);
                            }
                        } else {
                            inUnderView = false;
                            underViewActivated = false;
                            FloatManager.getInstance().dropTarget.setRedVisible(false);
                        }
                    } else {
                        inUnderView = false;
                        underViewActivated = false;
                        FloatManager.getInstance().dropTarget.setRedVisible(false);
                    }
                    break;
            }
            return true;
        }
    };

    private void vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * Bounds are in raw screen pixels to match getRawX/Y. Example: a 1080×2340 screen where 100 dp
     * is 300 px and 50 dp is 150 px gives left 390, right 690, top 2340 − 450 = 1890, bottom 2340
     * − 150 = 2190, a 100 dp square whose bottom sits 50 dp above the screen bottom.
     */
    public void computeUnderViewBounds() {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int widthPixels, heightPixels;
        // getRealMetrics includes system-bar areas, matching raw touch coordinates; before API 17
        // only the display's getWidth/getHeight are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
            widthPixels = dm.widthPixels;
            heightPixels = dm.heightPixels;
            LogUtils.d("屏幕宽 X :" + widthPixels + ",高Y :" + heightPixels);
        } else {
            widthPixels = display.getWidth();
            heightPixels = display.getHeight();
            LogUtils.d("屏幕宽 X :" + widthPixels + ",高Y :" + heightPixels);
        }

        leftBound = widthPixels / 2 - SizeUtils.dp2px(context, underViewWidthDp) / 2;
        rightBound = widthPixels / 2 + SizeUtils.dp2px(context, underViewWidthDp) / 2;
        topBound = heightPixels - SizeUtils.dp2px(context, 50 + underViewHeightDp);
        bottomBound = heightPixels - SizeUtils.dp2px(context, 50);
        LogUtils.d("underView :" + "Left -->" + leftBound + ",Right -->" + rightBound + ",Top -->" + topBound + ",Bottom -->" + bottomBound);
    }

    /**
     * Length of one move step, e.g. (6, 8) gives 10, which is not above the drag threshold.
     */
    private double distance(Double x, Double y) {
        x = Math.abs(x);
        y = Math.abs(y);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the raw touch-down point under keys separate from the window position that moveTo
     * saves.
     */
    private void saveLastPosition(int x, int y) {
        CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_first_x", x);
        CoreSdkManager.getInstance().getSpHelper().put("rs_float_ball_first_y", y);
    }

    /**
     * Implemented by the owner to react to a tap on the ball.
     */
    public interface FloatBallListener {
        /**
         * 点击悬浮球
         */
        void onBallClick();
    }
}
