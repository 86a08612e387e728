/*
 * Shows a result message chosen by an integer argument, with one confirm button that pops pages
 * back to where the flow began. The type is read from the arguments in onCreate and mapped to a
 * string resource name when the view is built. An unknown type leaves the layout's own title text.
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

/**
 * Page shown when a bind or change in the account center succeeded. "param_success_view_type"
 * picks the message: 1 email bound, 2 Google bound, 3 Facebook bound, 4 password changed, 5 bound
 * email changed. Confirm pops "param_back_level" pages (1 when absent), back to the page the flow
 * started from.
 */
public class SuccessFragment extends BaseFragment {

    private TextView titleView;
    private Button confirmButton;
    /**
     * Stays 0 when there are no arguments or no type key, and 0 maps to no message.
     */
    private int viewType = 0;

    public static SuccessFragment newInstance(Bundle bundle) {
        SuccessFragment fragment = new SuccessFragment();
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
            // Read in onCreate, so the value is ready before onCreateView looks up the message.
            viewType = bundle.getInt("param_success_view_type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_success", getActivity()), container, false);
        titleView = (TextView) view.findViewById(ResourcesUtils.getID("rs_fw_tv_fragment_success_title", getActivity()));
        confirmButton = (Button) view.findViewById(ResourcesUtils.getID("rs_fw_btn_fragment_success_confirm", getActivity()));
        bindClick(confirmButton, this);

        String message = messageName(viewType);
        // For example, viewType 4 gives "rastar_sdk_success_password_changed". viewType 0 or 6
        // gives null, so the text set in the layout remains.
        if (message != null) {
            titleView.setText(ResourcesUtils.getString(message, getActivity()));
        }
        // Theme "1" gives a white title, any other theme black, as on the other account pages.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme)) {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", getActivity()));
        } else {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", getActivity()));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == confirmButton.getId()) {
            // With a back level of 3, confirm pops three pages; with none set, it pops only this
            // page.
            goBack(hasBackLevel() ? backLevel : 1);
        }
    }

    /**
     * Returns a string resource name, not an id, and the caller resolves it with
     * ResourcesUtils.getString. It returns null for any type outside 1 to 5.
     */
    private static String messageName(int type) {
        switch (type) {
            case 1:
                return "rastar_sdk_success_email_bound";
            case 2:
                return "rastar_sdk_success_google_bound";
            case 3:
                return "rastar_sdk_success_facebook_bound";
            case 4:
                return "rastar_sdk_success_password_changed";
            case 5:
                return "rastar_sdk_success_email_changed";
            default:
                return null;
        }
    }
}
