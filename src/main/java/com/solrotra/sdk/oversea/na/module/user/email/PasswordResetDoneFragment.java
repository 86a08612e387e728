/*
 * Shows the email whose password was just reset. The email is read from the "extra_email" argument
 * in onCreate and put on screen in onCreateView. Both the sign-in button and the back key pop
 * LEVELS_TO_LOGIN pages in one step, so the user lands on the email login page and never passes
 * back through the verify or submit steps.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * Last step of a password reset: tells the user the password of "extra_email" was reset. Sign in
 * and the back key return to the email login page.
 */
public class PasswordResetDoneFragment extends BaseFragment {

    /**
     * This page, the submit step and the verify step lie above the email login page.
     */
    private static final int LEVELS_TO_LOGIN = 3;

    private TextView emailText;
    private Button signInButton;
    /**
     * Stays "" when no arguments or no "extra_email" value are given, because getString with a
     * default answers that default, so setText never receives null.
     */
    private String email = "";

    /**
     * Arguments are attached only when a bundle is given; a null bundle leaves email as "" in
     * onCreate.
     */
    public static PasswordResetDoneFragment newInstance(Bundle bundle) {
        PasswordResetDoneFragment fragment = new PasswordResetDoneFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            email = bundle.getString("extra_email", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and both view ids are looked up by resource name at run time, so renaming
        // those resources breaks these lookups rather than the build.
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_email_reset_pwd_done", getActivity()), container, false);
        emailText = (TextView) view.findViewById(ResourcesUtils.getID("rs_tv_reset_pwd_done_email", getActivity()));
        signInButton = (Button) view.findViewById(ResourcesUtils.getID("rs_btn_reset_pwd_done_sign_in", getActivity()));
        emailText.setText(email);
        // Registers this fragment as the button's click handler, so its clicks arrive in onClick
        // below.
        bindClick(signInButton, this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The super call runs first so the base fragment's own click handling is kept; only a
        // click on the sign-in button leads to goBack.
        super.onClick(v);
        if (v.getId() == signInButton.getId()) {
            goBack(LEVELS_TO_LOGIN);
        }
    }

    @Override
    public void onBackPressed() {
        // The reset is done, so the steps below are not shown again.
        goBack(LEVELS_TO_LOGIN);
    }
}
