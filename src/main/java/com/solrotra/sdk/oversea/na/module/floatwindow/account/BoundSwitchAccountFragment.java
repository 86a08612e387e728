/*
 * Shows a bound user a prompt to switch accounts, with a title, a switch button and a cancel
 * button. onCreateView inflates the layout, and initViews finds the views, sends both button taps
 * to onClick and colours the title from the SDK theme. Cancel goes back; switch finishes this
 * screen and then asks UserManager to switch account on CoreSdkManager's activity.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.UserManager;

/**
 * 绑定用户切换账号提示界面
 */
public class BoundSwitchAccountFragment extends BaseFragment {

  private TextView titleView;
  private Button switchButton;
  private Button cancelButton;

  /**
   * Arguments are set only when a bundle is given; nothing in this screen reads them.
   */
  public static BoundSwitchAccountFragment newInstance(Bundle bundle) {
    BoundSwitchAccountFragment fragment = new BoundSwitchAccountFragment();
    if (bundle != null) {
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_bound_switch_account_tips",
            getActivity()), container, false);
    initViews(view);
    return view;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    if (v.getId() == cancelButton.getId()) {
      goBack();
    } else if (v.getId() == switchButton.getId()) {
      // The screen is finished before the switch starts, and the switch uses the activity held by
      // CoreSdkManager rather than this fragment's.
      finish();
      UserManager.getInstance().switchAccount(CoreSdkManager.getInstance().getActivity());
    }
  }

  private void initViews(View view) {
    titleView = (TextView) view.findViewById(
        ResourcesUtils.getID("rs_fw_tv_fragment_bound_switch_account_title", getActivity()));
    switchButton = (Button) view.findViewById(
        ResourcesUtils.getID("rs_fw_btn_fragment_bound_switch_account_switch", getActivity()));
    cancelButton = (Button) view.findViewById(
        ResourcesUtils.getID("rs_fw_btn_fragment_bound_switch_account_cancel", getActivity()));

    bindClick(switchButton, this);
    bindClick(cancelButton, this);

    updateTitleColor();
  }

  private void updateTitleColor() {
    // Colours are resolved through the activity, so with no activity attached the title keeps the
    // layout's colour.
    if(getActivity() == null){
      return;
    }
    // Theme "1" gives white text; any other theme, or a null sdkInfo, gives black.
    if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(
            CoreSdkManager.getInstance().sdkInfo.theme)) {
      titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", getActivity()));
    } else {
      titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", getActivity()));
    }
  }
}
