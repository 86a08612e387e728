/*
 * Collects a new password twice and, once both entries match, asks the reset presenter to set it
 * for the email handed over in the fragment arguments. onCreate reads the email and dialog type
 * from the arguments and attaches an EmailResetPresenter, and onCreateView inflates the layout and
 * wires the views in initViews. Every click goes through onClick: each eye button flips its field
 * between masked and plain text, and submit runs checkInput before calling the presenter. The
 * presenter answers through showTips, onResetSuccess (go to the done screen) or onResetFailed
 * (back to the verify screen), and both outcomes clear the fields first.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.contract.reset.ResetPasswordPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.reset.ResetPasswordSubmitView;
import com.solrotra.sdk.oversea.na.module.user.email2.EmailResetPresenter;

/**
 * Acts as the view side of the reset contract; the presenter is created in onCreate, before
 * onCreateView wires any click, so onClick can rely on it being set.
 */
public class ResetPasswordSubmitFragment extends BaseFragment implements ResetPasswordSubmitView {

    private ImageButton backButton;
    private EditText passwordEdit;
    private ImageButton passwordToggle;
    private EditText repeatEdit;
    private ImageButton repeatToggle;
    private TextView tipsText;
    private Button submitButton;

    /**
     * Assigned only through setPresenter, which onCreate calls once with an EmailResetPresenter
     * bound to this fragment.
     */
    private ResetPasswordPresenter presenter;

    /**
     * Defaults to 1 when the arguments are missing or lack "extra_login_dialog_type".
     */
    private int loginDialogType = 1;
    /**
     * Starts as an empty string, so submit passes "" rather than null when the arguments carry no
     * "extra_email"; the verify step puts that key into the bundle before opening this screen.
     */
    private String email = "";

    /**
     * A null bundle is not attached, so getArguments returns null later and onCreate keeps the
     * field defaults.
     */
    public static ResetPasswordSubmitFragment newInstance(Bundle bundle) {
        ResetPasswordSubmitFragment fragment = new ResetPasswordSubmitFragment();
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
            loginDialogType = bundle.getInt("extra_login_dialog_type", 1);
            email = bundle.getString("extra_email", "");
        }

        // The presenter gets this fragment as its view, so its results arrive at showTips,
        // onResetSuccess and onResetFailed.
        setPresenter(new EmailResetPresenter(getActivity(), this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is resolved by name at runtime through ResourcesUtils instead of a
        // generated constant.
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_email_reset_pwd_submit", getActivity()), container, false);
        initViews(view);

        return view;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showTips(String tips) {
        // The tip stays visible only until the next click, because onClick hides it again first.
        tipsText.setText(tips);
        tipsText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResetSuccess() {
        // Both password fields are emptied before leaving, so the typed passwords are not left in
        // the widgets.
        passwordEdit.setText("");
        repeatEdit.setText("");
        // The same arguments are forwarded, so the done screen receives the email and dialog type
        // this screen got.
        startFragment(PasswordResetDoneFragment.newInstance(getArguments()));
    }

    @Override
    public void onResetFailed(final String tips) {
        passwordEdit.setText("");
        repeatEdit.setText("");
        // On failure the message is shown and the user is sent back to the entry step with the
        // same arguments.
        showToast(tips);
        startFragment(ResetPasswordVerifyFragment.newInstance(getArguments()));
    }

    @Override
    public void setPresenter(ResetPasswordPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Hiding the tip at the start of every click means a message lasts one tap; checkInput may
        // show a fresh one in the same click.
        tipsText.setVisibility(View.GONE);
        if (v.getId() == backButton.getId()) {
            passwordEdit.setText("");
            repeatEdit.setText("");
            goBack();
        } else if (v.getId() == passwordToggle.getId()) {
            // The toggle's tag holds the visibility state, where true means plain text is shown; a
            // toggle with no tag yet reads as hidden, so the first tap switches its field to
            // visible.
            if (isPasswordVisible(passwordToggle)) {
                passwordToggle.setTag(false);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Keeps the cursor at the end of the entered text after the display mode changes.
                passwordEdit.setSelection(passwordEdit.getText().length());
                passwordToggle.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_close_eye", "drawable", getActivity()));
            } else {
                passwordToggle.setTag(true);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEdit.setSelection(passwordEdit.getText().length());
                passwordToggle.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_open_eye", "drawable", getActivity()));
            }
        } else if (v.getId() == repeatToggle.getId()) {
            if (isPasswordVisible(repeatToggle)) {
                repeatToggle.setTag(false);
                repeatEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                repeatEdit.setSelection(repeatEdit.getText().length());
                repeatToggle.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_close_eye", "drawable", getActivity()));
            } else {
                repeatToggle.setTag(true);
                repeatEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                repeatEdit.setSelection(repeatEdit.getText().length());
                repeatToggle.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_open_eye", "drawable", getActivity()));
            }
        } else if (v.getId() == submitButton.getId()) {
            if (checkInput()) {
                // The password is trimmed here just as checkInput trimmed it, so the value sent is
                // exactly the one that passed the match check.
                presenter.resetPasswordByEmail(email, passwordEdit.getText().toString().trim());
            }
        }
    }

    private void initViews(View view) {
        backButton = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_ibtn_reset_pwd_submit_back", getActivity()));

        passwordEdit = (EditText) view.findViewById(ResourcesUtils.getID("rs_et_reset_pwd_submit_pwd", getActivity()));
        passwordToggle = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_ibtn_reset_pwd_submit_pwd_visibility", getActivity()));
        repeatEdit = (EditText) view.findViewById(ResourcesUtils.getID("rs_et_reset_pwd_submit_repeat", getActivity()));
        repeatToggle = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_ibtn_reset_pwd_submit_repeat_visibility", getActivity()));

        tipsText = (TextView) view.findViewById(ResourcesUtils.getID("rs_tv_reset_pwd_submit_tips", getActivity()));
        submitButton = (Button) view.findViewById(ResourcesUtils.getID("rs_btn_reset_pwd_submit_submit", getActivity()));

        // Both fields are marked as password input; the eye toggles later swap only the
        // transformation method and leave this input type alone.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        repeatEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repeatEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        setupPasswordInput(passwordEdit);
        setupPasswordInput(repeatEdit);

        // bindClick routes these four buttons to onClick, which tells them apart by comparing view
        // ids.
        bindClick(backButton, this);
        bindClick(passwordToggle, this);
        bindClick(repeatToggle, this);
        bindClick(submitButton, this);

        passwordEdit.addTextChangedListener(textWatcher);
        repeatEdit.addTextChangedListener(textWatcher);

        tipsText.setVisibility(View.GONE);
    }

    /**
     * Converts the tag with String.valueOf and Boolean.parseBoolean, so only a tag whose text is
     * "true" in any letter case counts as visible; a null tag or any other value gives false.
     */
    private boolean isPasswordVisible(View view) {
        Object tagValue = view.getTag();
        if (tagValue == null) {
            return false;
        }
        boolean result = false;
        try {
            result = Boolean.parseBoolean(String.valueOf(tagValue));
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Checks run in order (new password not empty, repeat not empty, both equal) and the first
     * failure shows its own tip and returns false. Both values are compared after trimming, so
     * "abc " and "abc" count as a match.
     */
    private boolean checkInput() {
        String pwdStr = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwdStr)) {
            showTips(getString(ResourcesUtils.getStringID("rastar_sdk_enter_new_pwd", getActivity())));
            return false;
        }

        String repeatStr = repeatEdit.getText().toString().trim();
        if (TextUtils.isEmpty(repeatStr)) {
            showTips(getString(ResourcesUtils.getStringID("rastar_sdk_enter_new_pwd_again", getActivity())));
            return false;
        }

        if (!repeatStr.equals(pwdStr)) {
            showTips(getString(ResourcesUtils.getStringID("rastar_sdk_two_times_password_no_match", getActivity())));
            return false;
        }

        return true;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
