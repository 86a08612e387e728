/*
 * Shows which Google, Facebook and email accounts are linked to the current user, and lets them
 * start a link, open the email pages, switch account or read the agreement pages. onCreate
 * attaches a SocialLoginPresenter, onCreateView finds and themes the views, and updateBindStatus
 * then sets each row's label and visibility from UserManager. onClick routes taps to the
 * presenter, to other fragments or to a web dialog. The SocialLoginView callbacks report the
 * outcome of a link attempt as a new fragment or a toast. lastClickTime is the only state kept
 * between clicks, and it throttles the web dialogs.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.dialog.WebDialog;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.social.SocialLoginContract;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.social.SocialLoginView;
import com.solrotra.sdk.oversea.na.module.floatwindow.impl.SocialLoginPresenter;
import com.solrotra.sdk.oversea.na.module.typeface.TypefaceHelper;
import com.solrotra.sdk.oversea.na.module.user.UserManager;

public class BindAccountFragment extends BaseFragment implements SocialLoginView {
    /**
     * Set from onCreate through setPresenter; onClick calls loginGoogle and loginFacebook on it,
     * so it must be set before any row can be tapped.
     */
    public SocialLoginContract presenter;

    private View googleItem;
    private View facebookItem;
    private View emailItem;

    private View googleLayout;
    private View facebookLayout;
    private View emailLayout;

    private TextView googleText;
    private TextView facebookText;
    private TextView emailText;
    private ImageView emailUnbindButton;

    private TextView tipText;
    private Button switchAccountButton;

    private TextView agreementsTipText;
    private TextView userAgreementText;
    private TextView userPrivateText;

    private Button googleUnbindButton;
    private Button facebookUnbindButton;
    private TextView titleText;
    private ImageView googleIcon;
    private ImageView facebookIcon;
    private ImageView emailIcon;

    /**
     * User agreement
     */
    private View userAgreementView;
    /**
     * Privacy policy
     */
    private View userPrivacyView;

    /**
     * Epoch milliseconds of the latest showWebDialog call; the starting value 0 makes the first
     * call always pass the interval check.
     */
    private long lastClickTime = 0;
    /**
     * In milliseconds, so 1000 is one second between web dialog opens.
     */
    private static final int CLICK_INTERVAL = 1000;

    /**
     * With null data no arguments are set at all, rather than an empty Bundle.
     */
    public static BindAccountFragment newInstance(Bundle data) {
        BindAccountFragment fragment = new BindAccountFragment();
        if (data != null) {
            fragment.setArguments(data);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, which runs before onCreateView, so the presenter already exists when
        // the click listeners are bound.
        setPresenter(new SocialLoginPresenter(getActivity(), this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by name at runtime. attachToRoot is false because the fragment
        // machinery adds the returned view to the container itself.
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_bind_account", getActivity()), container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // Every id is resolved by name, and the code below dereferences these fields without
        // checks, so the layout must define each named view.
        googleLayout = view.findViewById(ResourcesUtils.getID("rs_ba_google_ly", getActivity()));
        facebookLayout = view.findViewById(ResourcesUtils.getID("rs_ba_facebook_ly", getActivity()));
        emailLayout = view.findViewById(ResourcesUtils.getID("rs_ba_email_ly", getActivity()));

        googleText = view.findViewById(ResourcesUtils.getID("rs_ba_google_tv", getActivity()));
        facebookText = view.findViewById(ResourcesUtils.getID("rs_ba_facebook_tv", getActivity()));
        emailText = view.findViewById(ResourcesUtils.getID("rs_ba_email_tv", getActivity()));
        emailUnbindButton = view.findViewById(ResourcesUtils.getID("rs_ba_email_unbind_btn", getActivity()));

        tipText = view.findViewById(ResourcesUtils.getID("rs_ba_tip_tv", getActivity()));
        switchAccountButton = view.findViewById(ResourcesUtils.getID("rs_ba_switch_account_btn", getActivity()));

        agreementsTipText = view.findViewById(ResourcesUtils.getID("rs_ba_agreements_tip_tv", getActivity()));
        userAgreementText = view.findViewById(ResourcesUtils.getID("rs_ba_user_agreement", getActivity()));
        userPrivateText = view.findViewById(ResourcesUtils.getID("rs_ba_user_private", getActivity()));
        titleText = view.findViewById(ResourcesUtils.getID("rs_ba_title_tv", getActivity()));

        // Unbind buttons
        googleUnbindButton = view.findViewById(ResourcesUtils.getID("rs_ba_google_unbind_btn", getActivity()));
        facebookUnbindButton = view.findViewById(ResourcesUtils.getID("rs_ba_facebook_unbind_btn", getActivity()));


        // Icons
        googleIcon = view.findViewById(ResourcesUtils.getID("rs_ba_google_img", getActivity()));
        facebookIcon = view.findViewById(ResourcesUtils.getID("rs_ba_facebook_img", getActivity()));
        emailIcon = view.findViewById(ResourcesUtils.getID("rs_ba_email_img", getActivity()));

        // setFlags replaces the whole flag set with only underline, which drops anti-aliasing; the
        // next line turns it back on. The privacy text gets the same treatment.
        userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementText.getPaint().setAntiAlias(true);

        userPrivateText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userPrivateText.getPaint().setAntiAlias(true);

        // All three row labels share one typeface from TypefaceHelper.
        googleText.setTypeface(TypefaceHelper.getTypeface(getActivity()));
        facebookText.setTypeface(TypefaceHelper.getTypeface(getActivity()));
        emailText.setTypeface(TypefaceHelper.getTypeface(getActivity()));

        // Must follow the lookups above, since applyTheme writes to the title, tip, layout and
        // icon fields they fill.
        applyTheme(getActivity());

        // The rows are kept as returned by bindClick, and updateBindStatus changes visibility
        // on those references.
        googleItem = bindClick(googleLayout, this);
        facebookItem = bindClick(facebookLayout, this);
        emailItem = bindClick(emailLayout, this);
        bindClick(switchAccountButton, this);

        userAgreementView = bindClick(userAgreementText, this);
        userPrivacyView = bindClick(userPrivateText, this);

        // Must stay after the bindClick calls, because it reads googleItem, facebookItem,
        // emailItem and the agreement views they assign.
        updateBindStatus();
    }

    /**
     * Sets text colours, row backgrounds and icons. The dark branch leaves tipText at its layout
     * colour, and the Google logo is the same in both branches.
     */
    private void applyTheme(Context context) {
        // Only theme "1" takes the dark resources; a null sdkInfo or any other value falls
        // back to the light set.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme)) {
            titleText.setTextColor(ResourcesUtils.getColor("rastar_sdk_text_gray", context));
            agreementsTipText.setTextColor(ResourcesUtils.getColor("rastar_sdk_text_gray", context));
            userAgreementText.setTextColor(ResourcesUtils.getColor("rastar_sdk_text_gray", context));
            userPrivateText.setTextColor(ResourcesUtils.getColor("rastar_sdk_text_gray", context));
            googleLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_google_bind_bg_dark", context));
            facebookLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_facebook_bind_bg_dark", context));
            emailLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_email_bind_bg_dark", context));

            googleIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_google_logo", context));
            facebookIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_facebook_icon_p", context));
            emailIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_email_icon_p", context));
        } else {
            titleText.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            tipText.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            agreementsTipText.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            userAgreementText.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            userPrivateText.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            googleLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_google_bind_bg_light", context));
            facebookLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_facebook_bind_bg_light", context));
            emailLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_email_bind_bg_light", context));

            googleIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_google_logo", context));
            facebookIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_user_login_facebook_icon", context));
            emailIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_email_icon_l", context));
        }
    }

    @Override
    public void setPresenter(SocialLoginContract presenter) {
        this.presenter = presenter;
    }

    /**
     * Needs initViews to have run, since it dereferences the row, label and agreement fields. As a
     * contract override it can be called again later to refresh the rows.
     */
    @Override
    public void updateBindStatus() {
        // Whether the user already has a bound account. It decides whether unlinked rows, the tip
        // and the agreement links are offered.
        boolean hasAccount = UserManager.getInstance().hasBoundAccount();

        // Google
        boolean isGoogleBound = UserManager.getInstance().isBound(UserManager.BIND_TYPE_GOOGLE_PLAY);
        // A linked row is always shown and labelled "name(bound label)". For example, with Google
        // unlinked: if hasAccount is false and the GOOGLE/USER core is present, the row is
        // visible; if hasAccount is true, the row is gone whatever the core check says.
        if (isGoogleBound) {
            googleItem.setVisibility(View.VISIBLE);
            googleText.setText(String.format("%s(%s)", ResourcesUtils.getString("rastar_sdk_google_sign_in", getActivity()), ResourcesUtils.getString("rastar_sdk_Bound", getActivity())));
        } else {
            googleItem.setVisibility(!hasAccount && CoreSdkManager.getInstance().hasCore("GOOGLE", "USER") ? View.VISIBLE : View.GONE);
            // The unlinked label is the plain name with no suffix, so it also resets a row that
            // was labelled bound on an earlier call.
            googleText.setText(getString(ResourcesUtils.getStringID("rastar_sdk_google_sign_in", getActivity())));
        }

        // Facebook
        boolean isFacebookBound = UserManager.getInstance().isBound(UserManager.BIND_TYPE_FACEBOOK);
        if (isFacebookBound) {
            facebookItem.setVisibility(View.VISIBLE);
            facebookText.setText(String.format("%s(%s)", ResourcesUtils.getString("rastar_sdk_facebook_name", getActivity()), ResourcesUtils.getString("rastar_sdk_Bound", getActivity())));
        } else {
            facebookText.setText(getString(ResourcesUtils.getStringID("rastar_sdk_facebook_name", getActivity())));
            // Same rule as Google, checked against the FACEBOOK/USER core.
            facebookItem.setVisibility(!hasAccount && CoreSdkManager.getInstance().hasCore("FACEBOOK", "USER") ? View.VISIBLE : View.GONE);
        }

        // Email
        if (UserManager.getInstance().isBound(UserManager.BIND_TYPE_EMAIL)) {
            emailText.setText(String.format("%s(%s)", ResourcesUtils.getString("rastar_sdk_email_name", getActivity()), ResourcesUtils.getString("rastar_sdk_Bound", getActivity())));
            emailItem.setVisibility(View.VISIBLE);
            emailUnbindButton.setVisibility(View.VISIBLE);
        } else {
            emailText.setText(getString(ResourcesUtils.getStringID("rastar_sdk_email_name", getActivity())));
            emailUnbindButton.setVisibility(View.GONE);
            // Unlike the other two rows, an unlinked email row depends only on hasAccount, with no
            // core check.
            emailItem.setVisibility(hasAccount ? View.GONE : View.VISIBLE);
        }

        // The tip and agreement section is shown only when no account is bound.
        if (hasAccount) {
            tipText.setVisibility(View.GONE);
            agreementsTipText.setVisibility(View.GONE);
            userAgreementView.setVisibility(View.GONE);
            userPrivacyView.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
            agreementsTipText.setVisibility(View.VISIBLE);
            String userAgreement = ApiEndpoints.userAgreementUrl;
            String userPrivacy = ApiEndpoints.privacyPolicyUrl;
            // TextUtils.isEmpty is true for both null and "", so a link whose URL is unset is
            // hidden rather than opening an empty dialog.
            userAgreementView.setVisibility(TextUtils.isEmpty(userAgreement) ? View.GONE : View.VISIBLE);
            userPrivacyView.setVisibility(TextUtils.isEmpty(userPrivacy) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showLoading(int state) {
        // Intentionally empty
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing view ids, so each clickable view needs a distinct id. The
        // Google and Facebook checks read link flags from sdkInfo.accountInfo rather than
        // UserManager, so that whole chain must be non-null when a row is tapped.
        if (v.getId() == googleLayout.getId()) {
            if (!CoreSdkManager.getInstance().sdkInfo.accountInfo.getUserDetail().getBind_info().isGoogle_play()) {
                // An unlinked Google row starts sign-in through the presenter; the result comes
                // back through onBindSuccess, onBindCancelled or showMessage.
                presenter.loginGoogle();
            } else {
                showToast(ResourcesUtils.getStringID("rastar_sdk_already_bound_google", getActivity()));
            }
        } else if (v.getId() == facebookLayout.getId()) {
            if (!CoreSdkManager.getInstance().sdkInfo.accountInfo.getUserDetail().getBind_info().isFace_book()) {
                presenter.loginFacebook();
            } else {
                showToast(ResourcesUtils.getStringID("rastar_sdk_already_bound_facebook", getActivity()));
            }
        } else if (v.getId() == emailLayout.getId()) {
            // The email row opens the account security page when bound and the bind page
            // otherwise, so one row serves both directions.
            if (UserManager.getInstance().isBound(UserManager.BIND_TYPE_EMAIL)) {
                startFragment(AccountSecurityFragment.newInstance(null));
            } else {
                startFragment(BindEmailFragment.newInstance(null));
            }
        } else if (v.getId() == switchAccountButton.getId()) {
            // Bound users and guests get different switch-account fragments, chosen by the same
            // test updateBindStatus uses.
            if (UserManager.getInstance().hasBoundAccount()) {
                startFragment(BoundSwitchAccountFragment.newInstance(null));
            } else {
                startFragment(GuestSwitchAccountFragment.newInstance(null));
            }
        } else if (v.getId() == userAgreementText.getId()) {
            // Both agreement links go through showWebDialog, so they share one throttle.
            showWebDialog(ApiEndpoints.userAgreementUrl);
        } else if (v.getId() == userPrivateText.getId()) {
            showWebDialog(ApiEndpoints.privacyPolicyUrl);
        }
    }

    @Override
    public void onBindSuccess(int bindType) {
        Bundle data = new Bundle();
        // Only types 2 and 3 set a view type. Any other type opens SuccessFragment with an
        // empty Bundle.
        if (UserManager.BIND_TYPE_GOOGLE_PLAY == bindType) {
            data.putInt("param_success_view_type", 2);
        } else if (UserManager.BIND_TYPE_FACEBOOK == bindType) {
            data.putInt("param_success_view_type", 3);
        }
        startFragment(SuccessFragment.newInstance(data));
    }

    /**
     * Shows a message
     */
    @Override
    public void showMessage(String message) {
        // The cast selects the CharSequence overload of showToast, not the one used above that
        // takes a string resource id.
        showToast((CharSequence) message);
    }

    @Override
    public void onBindCancelled() {
        // The cancel message is resolved to text first, so it also goes through the CharSequence
        // overload.
        showToast((CharSequence) ResourcesUtils.getString("rastar_sdk_user_canceled", getActivity()));
    }

    /**
     * Shows the given page in a dialog, unless the previous call came less than CLICK_INTERVAL ago
     */
    private void showWebDialog(String url) {
        long currentTime = System.currentTimeMillis();
        // Strictly greater, so a gap of exactly 1000 ms is still skipped. For example, taps at 0,
        // 500 and 1200 ms open a dialog only on the first tap. The 500 tap moves lastClickTime to
        // 500, so at 1200 the gap is only 700. Steady taps under a second apart keep being
        // skipped.
        if (currentTime - lastClickTime > CLICK_INTERVAL) {
            WebDialog dialog = new WebDialog(getActivity());
            dialog.loadUrl(url);
            dialog.show();
        }
        lastClickTime = currentTime; // always updated, even when the dialog is skipped
    }
}
