/*
 * Shows the float window as a side panel with a menu list and a fragment container. onCreate sizes
 * the window by orientation, builds the menu from the SDK's cached float items, then opens a page
 * and checks a row chosen by the intent's view type. A click on a new row records it and swaps the
 * fragment; a quick second click on the already checked "more" row goes through the handler to
 * reopen the more page. The floating ball is hidden while this window is started and shown again
 * when it stops, and finish plays an exit animation on the side the panel came from.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solrotra.sdk.library.utils.ScreenUtils;
import com.solrotra.sdk.oversea.na.api.RSFunctionViewType;
import com.solrotra.sdk.oversea.na.base.BaseActivity;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.framework.utils.WindowUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.floatwindow.account.BindAccountFragment;
import com.solrotra.sdk.oversea.na.module.floatwindow.account.BoundSwitchAccountFragment;
import com.solrotra.sdk.oversea.na.module.floatwindow.account.GuestSwitchAccountFragment;
import com.solrotra.sdk.oversea.na.module.floatwindow.account.WebFragment;
import com.solrotra.sdk.oversea.na.module.floatwindow.account.MoreFragment;
import com.solrotra.sdk.oversea.na.module.floatwindow.adapters.MenuAdapter;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FlowMenuItemData;

public class RSFloatWindowActivity extends BaseActivity implements Handler.Callback {

    /**
     * Carries a serializable RSFunctionViewType; without it viewType stays null and onCreate takes
     * the bind-account branch.
     */
    public final static String EXTRA_FLOW_VIEW_TYPE = "extra_flow_view_type";

    // 横屏时,窗口宽度占屏幕的比例
    private final static float LANDSCAPE_WIDTH_RATIO = 0.5f;
    // 竖屏时,窗口宽度占屏幕的比例
    private final static float PORTRAIT_WIDTH_RATIO = 0.9f;

    private View divider;
    private ListView menuList;
    private ImageButton shrinkButton;
    private FrameLayout container;

    private MenuAdapter menuAdapter;
    private RSFunctionViewType viewType;

    /**
     * Taken once in onCreate and read again by finish; onConfigurationChanged does not update it.
     */
    private int orientation;
    // The menu row last selected; onCreate sets the row it checks first.
    private int checkedPosition = 0;
    /**
     * Runs on the main thread with this activity as its callback, so the delayed "more" messages
     * reach handleMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            // The window copies the fullscreen state of the SDK's current activity instead of
            // keeping its own.
            if (WindowUtils.isFullScreen(CoreSdkManager.getInstance().getActivity())) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_FLOW_VIEW_TYPE)) {
            viewType = (RSFunctionViewType) intent.getSerializableExtra(EXTRA_FLOW_VIEW_TYPE);
        }

        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_activity_float_window", this));
        // Registers the container view's id with the base class before any showFragment call
        // below.
        setContainerId(ResourcesUtils.getID("rs_fl_fw_container", this));
        orientation = getResources().getConfiguration().orientation;

        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        if (attrs != null) {
            DisplayMetrics dm = new DisplayMetrics();

            // Height always fills the screen; width is a share of the display width, for example
            // 972 px of a 1080 px portrait screen or 1170 px of a 2340 px landscape one.
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT;

            getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                attrs.width = (int) (dm.widthPixels * PORTRAIT_WIDTH_RATIO);
                // In portrait the panel sits on the right and slides in from the right; in
                // landscape it sits on the left and slides in from the left.
                attrs.gravity = Gravity.END;
                attrs.windowAnimations = ResourcesUtils.getStyleID("rastar_sdk_flow_window_activity_animation_from_right", this);
            } else {
                attrs.width = (int) (dm.widthPixels * LANDSCAPE_WIDTH_RATIO);
                attrs.gravity = Gravity.START;
                attrs.windowAnimations = ResourcesUtils.getStyleID("rastar_sdk_flow_window_activity_animation_from_left", this);
            }
            attrs.screenOrientation = orientation;
            getWindow().setAttributes(attrs);
        }

        // The views must exist before the background is set, and the menu rows must be loaded
        // before findPositionByType is called below.
        initViews();
        applyBackground();
        loadMenuItems();

        // 默认选中的菜单项
        int checkItem;
        // Type 1 is the account row and type 4 the more row; the email-bind case checks the
        // account row but opens no page here.
        if (RSFunctionViewType.RSGuestTypeSwitchAccount == viewType) {
            // 切换账号页面
            showFragment(GuestSwitchAccountFragment.newInstance(null));
            checkItem = menuAdapter.findPositionByType(1);
        } else if (RSFunctionViewType.RSUserTypeSwitchAccount == viewType) {
            showFragment(BoundSwitchAccountFragment.newInstance(null));
            checkItem = menuAdapter.findPositionByType(1);
        } else if (RSFunctionViewType.RSEmailTypeBind == viewType) {
            // 只选中账号选项卡
            checkItem = menuAdapter.findPositionByType(1);
        } else if (RSFunctionViewType.RSFunctionTypeMore == viewType) {
            // 选中更多选项卡
            checkItem = menuAdapter.findPositionByType(4);
        } else {
            // 绑定账号页面
            showFragment(BindAccountFragment.newInstance(null));
            checkItem = menuAdapter.findPositionByType(1);
        }
        // Any result below 1 becomes row 0, the account row that loadMenuItems always adds first.
        checkedPosition = checkItem > 0 ? checkItem : 0;
        // checkedPosition now matches the list, so tapping this row again takes the repeat-click
        // path in the item listener.
        menuList.setItemChecked(checkedPosition, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ball is hidden while this window is visible and shown again once it stops.
        // showFlowBall still checks floatEnabled.
        FloatManager.getInstance().hideFlowBall();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatManager.getInstance().showFlowBall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The shrink button is the only view handled here; other clicks end at the base class.
        if (v.getId() == shrinkButton.getId()) {
            // 缩小到悬浮球
            exit();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // What 4 matches the "more" menu type; arg1 1 means a second tap arrived in time, while
        // the delayed message with arg1 0 does nothing and only ends the 500 ms wait.
        case 4:
            if (1 == msg.arg1) {
                // 已展开
                showFragment(MoreFragment.newInstance(null));
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }

    @Override
    public void exit() {
        // Both the shrink button and the back key close the window through here, and the finish
        // override adds the exit animation.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 转发到回调管理器统一处理
        if (RSCallbackManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole window in one step instead of going back through fragments.
        exit();
    }

    @Override
    public void finish() {
        super.finish();
        // The animation follows the orientation saved in onCreate, so a panel that came in from
        // the right leaves to the right.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            overridePendingTransition(ResourcesUtils.getAnimationID("rastar_sdk_anim_out_to_right", this), ResourcesUtils.getAnimationID("rastar_sdk_anim_out_to_right", this));
        } else {
            overridePendingTransition(ResourcesUtils.getAnimationID("rastar_sdk_anim_out_to_left", this), ResourcesUtils.getAnimationID("rastar_sdk_anim_out_to_left", this));
        }
    }

    /**
     * 显示fragment
     */
    private void showFragment(Fragment f) {
        // Pages are added to the back stack with no transition animation.
        addFragmentToStackWithoutAnimation(f);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        shrinkButton = (ImageButton) findViewById(ResourcesUtils.getID("rs_ibtn_fw_shrink", this));
        shrinkButton.setOnClickListener(this);

        container = (FrameLayout) findViewById(ResourcesUtils.getID("rs_fl_fw_container", this));
        divider = findViewById(ResourcesUtils.getID("rs_view_fw_divider", this));
        menuList = (ListView) findViewById(ResourcesUtils.getID("rs_lv_fw_menu", this));
        // Single choice mode lets the list keep one checked row, which the item listener compares
        // with checkedPosition.
        menuList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        menuAdapter = new MenuAdapter(RSFloatWindowActivity.this, menuList);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlowMenuItemData item = menuAdapter.getMenuItem(position);
                if (item == null) {
                    return;
                }

                // The list updates its checked row before this listener runs, so equality here
                // means the row that was already checked was tapped again.
                if (menuList.getCheckedItemPosition() == checkedPosition) {
                    // 4: 更多
                    if (4 == item.getType()) {
                        // Example: the first tap on the checked more row posts arg1 0 with a 500
                        // ms delay; a second tap 300 ms later finds it pending, removes it and
                        // sends arg1 1 at once, which reopens the more page; a tap after 500 ms
                        // starts the wait over.
                        if (handler.hasMessages(4)) {
                            // 已有待处理的消息时，立即发送展开消息
                            handler.removeMessages(4);
                            handler.sendMessage(handler.obtainMessage(4, 1, 0));
                        } else {
                            // 否则延迟发送消息
                            handler.sendMessageDelayed(handler.obtainMessage(4, 0, 0), 500);
                        }
                    }
                    return;
                }

                // The selection is recorded before the url check, so an item without a
                // FloatItemData becomes selected but shows no page.
                checkedPosition = position;
                // The rows are rebuilt before the page changes.
                menuAdapter.notifyDataSetInvalidated();
                switch (item.getType()) {
                case 1: // 账号
                    // The account row always opens the bind page, even when the window opened on a
                    // switch-account page.
                    showFragment(BindAccountFragment.newInstance(null));
                    break;
                case 2: // 礼包
                case 3: // 客服
                case 5: // 自定义
                    FloatItemData itemData = item.getItemData();
                    if (itemData == null) {
                        return;
                    } else {
                        Bundle args = new Bundle();
                        // The web page gets the item's url under the "url" key.
                        args.putString("url", itemData.getUrl());
                        showFragment(WebFragment.newInstance(args));
                    }
                    break;
                case 4: // 更多
                    showFragment(MoreFragment.newInstance(null));
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * 根据横竖屏和主题设置背景
     */
    private void applyBackground() {

        // Only theme "1" picks the _l/_p drawables. Any other value, or a null sdkInfo, picks
        // the light set.
        boolean darkTheme = CoreSdkManager.getInstance().sdkInfo != null
                && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme);

        // 判断横竖屏
        if (ScreenUtils.isLandscape(this)) {
            // The dark theme uses separate landscape and portrait drawables; the light theme uses
            // one background for both and only changes the shrink icon.
            container.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_bg_l" : "rastar_sdk_float_light_bg", this));
            menuList.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_bg_l" : "rastar_sdk_float_light_bg", this));
            shrinkButton.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_shrink_icon_l" : "rastar_sdk_float_light_shrink_l", this));
        } else {
            container.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_bg_p" : "rastar_sdk_float_light_bg", this));
            menuList.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_bg_p" : "rastar_sdk_float_light_bg", this));
            shrinkButton.setBackgroundResource(ResourcesUtils.getDrawableID(
                    darkTheme ? "rastar_sdk_float_shrink_icon_p" : "rastar_sdk_float_light_shrink_p", this));
        }
        // The divider takes a color resource, black in the dark theme and gray otherwise.
        divider.setBackgroundResource(ResourcesUtils.getColorID(darkTheme ? "rastar_sdk_color_black" : "rastar_sdk_text_gray",
                this));
    }

    /**
     * 加载动态菜单
     */
    private void loadMenuItems() {
        // 账号
        menuAdapter.addItem(new FlowMenuItemData(1, new FloatItemData(getResources().getString(
                ResourcesUtils.getStringID("rastar_sdk_text_account", this)))), false);

        // Items come from floatItemsCache, while the more row below depends on the separate
        // floatItems list.
        for (FloatItemData floatItem : CoreSdkManager.getInstance().floatItemsCache) {
            // The account item is always added first at position 0. Each cached item becomes
            // type 3, 2 or 5 by its key.
            if ("kefu_display".equals(floatItem.getKey())) {
                menuAdapter.addItem(new FlowMenuItemData(3, floatItem),
                        false);
            } else if ("gift_display".equals(floatItem.getKey())) {
                menuAdapter.addItem(new FlowMenuItemData(2, floatItem), false);
            } else {
                menuAdapter.addItem(new FlowMenuItemData(5, floatItem), false);
            }
        }

        // The more row is added last and only when floatItems has entries; otherwise a
        // RSFunctionViewType.RSFunctionTypeMore launch has no row of type 4 to check.
        if (CoreSdkManager.getInstance().floatItems.size() != 0) {
            // 更多
            menuAdapter.addItem(new FlowMenuItemData(4, new FloatItemData(getResources()
                    .getString(ResourcesUtils.getStringID("rastar_sdk_more", this)))), false);
        }

        // Each addItem above passes false, and the list is refreshed once here after all rows are
        // in.
        menuAdapter.notifyDataSetChanged();
    }
}
