/*
 * Shows a guest user the choice between binding the account and switching to another one.
 * initViews finds the title, tips and two buttons, sends their taps to onClick and picks text
 * colours from the SDK theme. The bind button goes back when the account is already bound, and
 * otherwise opens BindAccountFragment. The switch button first turns the float features off and
 * reports a logout, then finishes this screen and starts an account switch.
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
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.track.TrackManager;

/**
 * 切换账号提示界面
 */
public class GuestSwitchAccountFragment extends BaseFragment {
    private Button bindButton;
    private Button switchButton;
    private TextView titleView;
    private TextView tipsView;

    public static GuestSwitchAccountFragment newInstance(Bundle bundle) {
        GuestSwitchAccountFragment fragment = new GuestSwitchAccountFragment();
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
                ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_guest_switch_account_tips",
                        getActivity()), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == bindButton.getId()) {
            // A bound account has nothing to bind, so the prompt is simply dismissed.
            if (isBoundAccount()) {
                goBack();
            } else {
                startFragment(BindAccountFragment.newInstance(null));
            }
        } else if (v.getId() == switchButton.getId()) {
            // Everything up to finish runs before switchAccount: floatEnabled is cleared, the
            // float ball is hidden, online tracking stops, and UserManager is notified with code
            // 2010 and a logout message.
            CoreSdkManager.getInstance().floatEnabled = false;
            FloatManager.getInstance().hideFlowBall();
            TrackManager.getInstance().stopOnlineTracking();
            UserManager.getInstance().notifyResult(2010,
                    "logout operation.", null);
            FloatManager.getInstance().hideFlowBall();
            finish();
            UserManager.getInstance().switchAccount(CoreSdkManager.getInstance().getActivity());
        }
    }

    private void initViews(View view) {
        titleView = view.findViewById(
                ResourcesUtils.getID("rs_fw_tv_fragment_guest_switch_account_title", getActivity()));
        tipsView = view.findViewById(
                ResourcesUtils.getID("rs_fw_tv_fragment_guest_switch_account_tips", getActivity()));
        bindButton = view.findViewById(
                ResourcesUtils.getID("rs_fw_btn_fragment_guest_switch_account_bind",
                        getActivity()));
        switchButton = view.findViewById(
                ResourcesUtils.getID("rs_fw_btn_fragment_guest_switch_account_switch",
                        getActivity()));

        bindClick(bindButton,this);
        bindClick(switchButton,this);

        updateColors();
    }

    private void updateColors(){
        // ResourcesUtils needs the activity as context, so without one both text views keep the
        // layout's colours.
        if (getActivity() == null) {
            return;
        }
        // Theme "1" pairs a white title with gray tips; any other theme, or a null sdkInfo, pairs
        // a black title with the 666666 colour.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(
                CoreSdkManager.getInstance().sdkInfo.theme)) {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", getActivity()));
            tipsView.setTextColor(ResourcesUtils.getColor("rastar_sdk_text_gray", getActivity()));
        } else {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", getActivity()));
            tipsView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", getActivity()));
        }
    }

}
