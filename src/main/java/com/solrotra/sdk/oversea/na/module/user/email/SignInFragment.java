/*
 * Entry sign-in screen offering Google, Facebook, email and guest login. onCreate attaches a
 * ThirdPartyLogin presenter, and initViews shows or hides the Google and Facebook rows depending
 * on whether the matching core is present, then picks a logo from the SDK config. Google, Facebook
 * and guest clicks either go straight to presenter.dispatchLogin or, when the config's
 * agreementInDialog is set, first through a ConfirmDialog; the email button opens
 * EmailLoginFragment. Results come back through LoginResultView: success sets RESULT_OK and
 * finishes, while a back press or a cancelled dialog sets RESULT_CANCELED.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.dialog.ConfirmDialog;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.contract.login.LoginAction;
import com.solrotra.sdk.oversea.na.module.user.contract.login.LoginResultView;
import com.solrotra.sdk.oversea.na.module.user.email2.ThirdPartyLogin;

public class SignInFragment extends BaseFragment implements LoginResultView {
    private ImageView logoView;
    private Button googleButton;
    private Button facebookButton;
    private Button emailButton;
    private Button guestButton;
    private TextView tipsText;
    /**
     * Set once in onCreate through setPresenter; every login request in onClick and
     * showConfirmDialog goes through it.
     */
    private LoginAction presenter;

    private View googleLayout;
    private View facebookLayout;

    /**
     * Defaults to 1; dispatchLogin receives loginDialogType == 1, and onBackPressed returns this
     * value to the caller.
     */
    private int loginDialogType = 1;

    public static SignInFragment newInstance(Bundle bundle) {
        SignInFragment fragment = new SignInFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            loginDialogType = bundle.getInt("extra_login_dialog_type", 1);
        }
        setPresenter(new ThirdPartyLogin(getActivity(), this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_user_sign_in", getActivity()), container, false);
        initViews(view);
        return view;
    }

    /*********** LoginResultView implements start***********/
    @Override
    public void onLoginSuccess(int type) {
        // Success returns RESULT_OK with no intent data and closes the screen, whatever the login
        // type was.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    @Override
    public void showTips(int type, String tips) {
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(tips);
    }

    @Override
    public void onCancelled(int type) {
        // showToast is given a string resource id here, not the text itself.
        showToast(ResourcesUtils.getStringID("rastar_sdk_user_canceled", getActivity()));
    }

    @Override
    public void setPresenter(LoginAction presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showProgress(int type) {

    }

    /*********** LoginResultView implements end***********/

    @Override
    public void onBackPressed() {
        // The caller gets back the same dialog type it passed in, under the same key it was read
        // from.
        Intent intent = new Intent();
        intent.putExtra("extra_login_dialog_type", loginDialogType);
        setResult(Activity.RESULT_CANCELED, intent);

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        tipsText.setVisibility(View.GONE);
        // With no SDK config, as in initViews, no confirmation is asked.
        SdkConfig sdkConfig = CoreSdkManager.getInstance().getSdkInfo();
        // Without an SDK config this is false, so the login runs without a dialog.
        boolean agreementInDialog = sdkConfig != null && sdkConfig.agreementInDialog;
        if (view.getId() == googleButton.getId()) {
            if (agreementInDialog) {
                showConfirmDialog(2);
            } else {
                // The second argument is true only when loginDialogType is 1.
                presenter.dispatchLogin(UserManager.LOGIN_TYPE_GOOGLE_PLAY, loginDialogType == 1);
            }
        } else if (view.getId() == facebookButton.getId()) {
            if (agreementInDialog) {
                showConfirmDialog(3);
            } else {
                presenter.dispatchLogin(UserManager.LOGIN_TYPE_FACEBOOK, loginDialogType == 1);
            }
        } else if (view.getId() == emailButton.getId()) {
            // Email login never asks for confirmation, even when agreementInDialog is set, and
            // forwards the same arguments to the next screen.
            startFragment(EmailLoginFragment.newInstance(getArguments()));
        } else if (view.getId() == guestButton.getId()) {
            if (agreementInDialog) {
                showConfirmDialog(5);
            } else {
                presenter.dispatchLogin(UserManager.LOGIN_TYPE_GUEST, loginDialogType == 1);
            }
        }
    }

    private void initViews(View view) {
        logoView = (ImageView) view.findViewById(ResourcesUtils.getID
                ("rs_iv_user_sign_in_logo", getActivity()));

        googleButton = (Button) view.findViewById(ResourcesUtils.getID
                ("rs_us_google_btn", getActivity()));
        facebookButton = (Button) view.findViewById(ResourcesUtils.getID
                ("rs_us_facebook_btn", getActivity()));
        emailButton = (Button) view.findViewById(ResourcesUtils.getID
                ("rs_us_email_btn", getActivity()));
        guestButton = (Button) view.findViewById(ResourcesUtils.getID
                ("rs_us_guest_btn", getActivity()));
        tipsText = (TextView) view.findViewById(ResourcesUtils.getID
                ("rs_us_tips_tv", getActivity()));

        // These row layouts may be absent from the layout; the null checks below allow for that.
        googleLayout = view.findViewById(ResourcesUtils.getResourcesID("rs_user_google_ll", "id", getActivity()));
        facebookLayout = view.findViewById(ResourcesUtils.getResourcesID("rs_user_facebook_ll", "id", getActivity()));

        bindClick(googleButton, this);
        bindClick(facebookButton, this);
        bindClick(emailButton, this);
        bindClick(guestButton, this);
        // tips view
        tipsText.setVisibility(View.GONE);

        // A row is shown only when it exists and the matching core is registered; a missing layout
        // is left untouched.
        if (facebookLayout != null && CoreSdkManager.getInstance().hasCore("FACEBOOK", "USER")) {
            facebookLayout.setVisibility(View.VISIBLE);
        } else if (facebookLayout != null) {
            facebookLayout.setVisibility(View.GONE);
        }

        if (googleLayout != null && CoreSdkManager.getInstance().hasCore("GOOGLE", "USER")) {
            googleLayout.setVisibility(View.VISIBLE);
        } else if (googleLayout != null) {
            googleLayout.setVisibility(View.GONE);
        }

        // The logo is set only when a config exists; otherwise the image from the layout stays.
        SdkConfig sdkConfig = CoreSdkManager.getInstance().getSdkInfo();
        if (sdkConfig != null) {
            if (sdkConfig.isHk) {
                logoView.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_login_logo_xinghe", getActivity()));
            } else {
                logoView.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_login_logo", getActivity()));
            }
        }
    }

    // Asks for confirmation first; the dialog type (2, 3, 5) maps to the login type (1, 2, 4).
    private void showConfirmDialog(final int type) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button dispatches a login; a type other than 2, 3 or 5 does
                // nothing, and the negative button just closes the dialog and leaves this screen
                // open.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (2 == type) {
                            presenter.dispatchLogin(UserManager.LOGIN_TYPE_GOOGLE_PLAY, loginDialogType == 1);
                        } else if (3 == type) {
                            presenter.dispatchLogin(UserManager.LOGIN_TYPE_FACEBOOK, loginDialogType == 1);
                        } else if (5 == type) {
                            presenter.dispatchLogin(UserManager.LOGIN_TYPE_GUEST, loginDialogType == 1);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                }

            }
        });

        // Cancelling the dialog, unlike pressing its negative button, closes the whole screen with
        // RESULT_CANCELED and no intent, so the dialog type that onBackPressed would return is not
        // sent.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });

        confirmDialog.show();
    }

}
