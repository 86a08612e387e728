/*
 * Inflates the account security page, fills in the current account's bound email and colours the
 * title by the SDK theme. The back button pops the page; the other two push VerifyCodeFragment
 * with a type string that selects the flow that follows. "change_bind" leads to a new email and
 * "forget_pwd" to a new password. The account is read only when the view is created, so a changed
 * address shows only after the view is rebuilt.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.UserDetail;

/**
 * Account security page of a bound email: shows the address and leads to changing it or the
 * password. Both go through VerifyCodeFragment, which sends a code to the bound address first.
 */
public class AccountSecurityFragment extends BaseFragment {

    private ImageButton backButton;
    private TextView titleView;
    private TextView emailView;
    private Button changeEmailButton;
    private Button changePasswordButton;

    /**
     * Arguments are set only for a non-null bundle; with null the fragment has no arguments.
     */
    public static AccountSecurityFragment newInstance(Bundle bundle) {
        AccountSecurityFragment fragment = new AccountSecurityFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_account_security", getActivity()), container, false);
        backButton = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_fw_btn_account_security_back", getActivity()));
        titleView = (TextView) view.findViewById(ResourcesUtils.getID("rs_fw_tv_account_security_title", getActivity()));
        emailView = (TextView) view.findViewById(ResourcesUtils.getID("rs_fw_tv_account_security_email", getActivity()));
        changeEmailButton = (Button) view.findViewById(ResourcesUtils.getID("rs_fw_btn_account_security_change_email", getActivity()));
        changePasswordButton = (Button) view.findViewById(ResourcesUtils.getID("rs_fw_btn_account_security_change_pwd", getActivity()));

        // The fragment handles clicks for all three buttons, and onClick tells them apart by view
        // id.
        bindClick(backButton, this);
        bindClick(changeEmailButton, this);
        bindClick(changePasswordButton, this);

        // The bound address is the current account's bind_vinfo.
        AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
        // With no current account or no user detail, the email view keeps its layout text.
        UserDetail userDetail = accountInfo == null ? null : accountInfo.getUserDetail();
        if (userDetail != null) {
            emailView.setText(userDetail.getBind_vinfo());
        }
        // Theme "1" gives a white title; any other value, or a missing sdkInfo, gives a black one.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme)) {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", getActivity()));
        } else {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", getActivity()));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every button routes here, so ids decide the action; any other view falls through and
        // nothing happens.
        if (v.getId() == backButton.getId()) {
            goBack();
        } else if (v.getId() == changeEmailButton.getId()) {
            // These type strings are the ones UnbindEmailContract.sendUnbindCode documents.
            openVerifyCode("change_bind");
        } else if (v.getId() == changePasswordButton.getId()) {
            openVerifyCode("forget_pwd");
        }
    }

    /**
     * VerifyCodeFragment goes on directly above this page: the flows it starts pop back here by
     * their back levels.
     */
    private void openVerifyCode(String type) {
        Bundle bundle = new Bundle();
        bundle.putString(VerifyCodeFragment.EXTRA_TYPE, type);
        startFragment(VerifyCodeFragment.newInstance(bundle));
    }
}
