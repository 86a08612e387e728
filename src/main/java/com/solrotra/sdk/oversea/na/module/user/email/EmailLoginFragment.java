/*
 * Drives an email sign-in screen that accepts either a password or an emailed verification code,
 * and hands the trimmed input to an EmailSwitchPresenter. The presenter answers through the
 * EmailLoginView callbacks below. The active mode lives only in the tag of changeTypeButton, which
 * isPasswordLogin reads and switchLoginMode flips; bindViews ends with one flip, so the screen
 * opens in code mode. A Handler bound to this fragment runs a 60-second resend countdown on the
 * code button, and a failed send or onDestroyView cancels it. The arguments given to newInstance
 * are read in onCreate for the login type and passed on unchanged to the reset-password and
 * register fragments.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.solrotra.sdk.library.utils.RegexUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.dialog.ConfirmDialog;
import com.solrotra.sdk.oversea.na.module.user.contract.login.EmailLoginPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.login.EmailLoginView;
import com.solrotra.sdk.oversea.na.module.user.email2.EmailSwitchPresenter;

/**
 * 邮箱登陆界面(切换登陆方式)
 */
public class EmailLoginFragment extends BaseFragment implements EmailLoginView, Handler.Callback {

    /**
     * The value of the only message this Handler.Callback handles; handleMessage returns false for
     * any other what value.
     */
    private static final int COUNTDOWN_MSG = 1;
    private Button signInButton, changeTypeButton, forgetButton, codeButton, registerButton;
    private ImageButton backButton, eyeButton;
    private EditText emailEdit, passwordEdit, codeEdit;
    private View passwordContainer, codeContainer;
    private EmailLoginPresenter presenter;
    /**
     * Built in onCreate as the resend resource text plus " %ds", so String.format with 42 gives
     * that text followed by " 42s".
     */
    private String countdownFormat = "";
    /**
     * Looper.myLooper() is the looper of the thread that constructs the fragment, so ticks run on
     * that thread; this fragment is the callback, so each message is delivered to handleMessage.
     */
    private Handler handler = new Handler(Looper.myLooper(), this);
    /**
     * Stays 1 when there are no arguments or no extra_login_dialog_type key; only the test
     * loginType == 1 reaches the presenter.
     */
    private int loginType = 1;

    public static EmailLoginFragment newInstance(Bundle bundle) {
        EmailLoginFragment fragment = new EmailLoginFragment();
        // A null bundle leaves the fragment without arguments, so getArguments() is null in
        // onCreate and loginType keeps its default.
        if (null != bundle) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            loginType = bundle.getInt("extra_login_dialog_type", 1);
        }

        // The presenter is set here, before any view exists, so it is already in place when
        // onClick first runs.
        setPresenter(new EmailSwitchPresenter(getActivity(), this));
        countdownFormat = getString(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity())) + " %ds";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_email_login", getActivity()), container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing queued ticks stops handleMessage from writing to a button whose view is gone;
        // an interrupted countdown does not resume when the view is rebuilt.
        if (null != handler && handler.hasMessages(COUNTDOWN_MSG)) {
            handler.removeMessages(COUNTDOWN_MSG);
        }
    }

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void onSuccess() {
        // All three fields are cleared before the dialog closes, so none of the entered text stays
        // in the views.
        emailEdit.setText("");
        passwordEdit.setText("");
        codeEdit.setText("");
        closeDialog();
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    @Override
    public void onCodeError(String msg) {
        showToast(msg);
        // Focus moves to the code field so the user can retype the code straight away.
        codeEdit.requestFocus();
    }

    @Override
    public void onSendCodeFailed(String msg) {
        showToast(msg);
        // The button was disabled and the first tick queued before the request went out, so on
        // failure the pending ticks are dropped and the button is restored at once instead of
        // after 60 seconds.
        if (null != handler && handler.hasMessages(COUNTDOWN_MSG)) {
            handler.removeMessages(COUNTDOWN_MSG);
        }
        codeButton.setText(getString(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity())));
        codeButton.setEnabled(true);
    }

    @Override
    public void setPresenter(EmailLoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back clears email and password, but not the code field, before leaving.
        if (v.getId() == backButton.getId()) {
            emailEdit.setText("");
            passwordEdit.setText("");
            goBack();
        } else if (v.getId() == signInButton.getId()) {
            // Email is checked first in both modes, then the password or code field, depending on
            // the mode read from the tag. Each validator shows its own toast and the checks are
            // nested, so at most one toast appears per click.
            if (validateEmail()) {
                if (isPasswordLogin()) {
                    if (validatePassword()) {
                        // Trimmed values are sent, and the third argument is true only when
                        // loginType is 1.
                        presenter.switchAccountWithEmailPassword(emailEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), loginType == 1);
                    }
                } else {
                    if (validateCode()) {
                        presenter.switchAccountWithEmailCode(emailEdit.getText().toString().trim(), codeEdit.getText().toString().trim(), loginType == 1);
                    }
                }
            }
        } else if (v.getId() == changeTypeButton.getId()) {
            switchLoginMode();
        } else if (v.getId() == forgetButton.getId()) {
            emailEdit.setText("");
            passwordEdit.setText("");
            // The same arguments go to the reset screen, so it sees the same login type.
            startFragment(ResetPasswordVerifyFragment.newInstance(getArguments()));
        } else if (v.getId() == eyeButton.getId()) {
            // The eye tag starts null, which isPasswordVisible reads as hidden, so the first click
            // shows the password.
            if (isPasswordVisible()) {
                eyeButton.setTag(false);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Setting the selection to the text length puts the cursor after the last
                // character once the text is shown with the new transformation.
                passwordEdit.setSelection(passwordEdit.getText().length());
                eyeButton.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_close_eye", "drawable", getActivity()));
            } else {
                eyeButton.setTag(true);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEdit.setSelection(passwordEdit.getText().length());
                eyeButton.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_open_eye", "drawable", getActivity()));
            }
        } else if (v.getId() == codeButton.getId()) {
            // The code field is emptied even when the email check that follows fails.
            codeEdit.setText("");
            if (validateEmail()) {
                // Disabling comes before the request, so further clicks cannot start a second
                // countdown while this one runs; onSendCodeFailed undoes it.
                codeButton.setEnabled(false);
                // arg1 carries the seconds left. The first tick, showing 60, runs on the next pass
                // of the looper rather than inside this click.
                handler.sendMessage(handler.obtainMessage(COUNTDOWN_MSG, 60, 0));
                presenter.loginByEmailVerification(emailEdit.getText().toString().trim());
            }
        } else if (v.getId() == registerButton.getId()) {
            SdkConfig config = CoreSdkManager.getInstance().getSdkInfo();
            // A null config goes straight to registration. With agreementInDialog set, the user
            // must first press the positive button of a confirm dialog.
            if (null != config && config.agreementInDialog) {
                showGoToRegisterDialog();
            } else {
                startFragment(EmailRegisterFragment.newInstance(getArguments()));
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case COUNTDOWN_MSG:
                if (null != codeButton) {
                    int secondsLeft = msg.arg1;
                    // Each tick shows secondsLeft and reposts secondsLeft - 1 after 1000 ms: 60, 59, ..., 1,
                    // then 0 restores the label and enables the button, about 60 seconds after the
                    // click.
                    if (0 == secondsLeft) {
                        codeButton.setText(getString(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity())));
                        codeButton.setEnabled(true);
                    } else {
                        codeButton.setText(String.format(countdownFormat, secondsLeft));
                        handler.sendMessageDelayed(handler.obtainMessage(COUNTDOWN_MSG, secondsLeft - 1, 0), 1000);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Must run before any click or presenter callback, because every handler here uses the fields
     * it fills. Listeners are attached after all lookups, and switchLoginMode is called last to
     * set the first mode.
     */
    private void bindViews(View contentView) {
        emailEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_esi_email_etv", getActivity()));
        passwordEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_esi_pwd_etv", getActivity()));
        codeEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_et_verification_code", getActivity()));
        eyeButton = (ImageButton) contentView.findViewById(ResourcesUtils.getID("rs_esi_eye_btn", getActivity()));
        codeButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_ecsi_get_code_btn", getActivity()));
        signInButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_esi_sign_in_btn", getActivity()));
        changeTypeButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_change_login_type", getActivity()));
        registerButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_register_account", getActivity()));
        forgetButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_esi_forget_btn", getActivity()));
        backButton = (ImageButton) contentView.findViewById(ResourcesUtils.getID("rs_esi_back_btn", getActivity()));
        passwordContainer = contentView.findViewById(ResourcesUtils.getID("rs_ll_pwd_container", getActivity()));
        codeContainer = contentView.findViewById(ResourcesUtils.getID("rs_ll_code_container", getActivity()));

        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        setupPasswordInput(passwordEdit);
        bindClick(signInButton, this);
        bindClick(changeTypeButton, this);
        bindClick(forgetButton, this);
        bindClick(codeButton, this);
        bindClick(backButton, this);
        bindClick(eyeButton, this);
        bindClick(registerButton, this);
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
        // The change-type tag is still null here, which isPasswordLogin reads as password mode, so
        // this call puts the screen into code mode.
        switchLoginMode();
    }

    /**
     * Flips between the two modes and clears all three fields, so text typed in one mode never
     * carries into the other. The tag records the mode now shown, true for password and false for
     * code, while the button label offers the other mode.
     */
    private void switchLoginMode() {
        emailEdit.setText("");
        passwordEdit.setText("");
        codeEdit.setText("");
        if (isPasswordLogin()) {
            passwordContainer.setVisibility(View.GONE);
            codeContainer.setVisibility(View.VISIBLE);
            changeTypeButton.setText(ResourcesUtils.getStringID("rastar_sdk_sign_in_password", getActivity()));
            forgetButton.setVisibility(View.VISIBLE);
            changeTypeButton.setTag(false);
        } else {
            passwordContainer.setVisibility(View.VISIBLE);
            codeContainer.setVisibility(View.GONE);
            changeTypeButton.setText(ResourcesUtils.getStringID("rastar_sdk_sign_in_verification_code", getActivity()));
            forgetButton.setVisibility(View.VISIBLE);
            changeTypeButton.setTag(true);
        }
    }

    /**
     * 弹框提示去注册
     */
    private void showGoToRegisterDialog() {
        // Only the positive button opens registration; any other button falls to the default case
        // and leaves this screen as it is.
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startFragment(EmailRegisterFragment.newInstance(getArguments()));
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * A null tag counts as password mode. Otherwise parseBoolean returns true only when the tag's
     * string form is "true", ignoring case, so the Boolean false set by switchLoginMode means code
     * mode.
     */
    private boolean isPasswordLogin() {
        Object tag = changeTypeButton.getTag();
        if (null == tag) {
            return true;
        }
        try {
            return Boolean.parseBoolean(String.valueOf(tag));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads the eye tag the same way as isPasswordLogin, except that a null tag means the password
     * is hidden.
     */
    private boolean isPasswordVisible() {
        Object tag = eyeButton.getTag();
        if (null == tag) {
            return false;
        }
        try {
            return Boolean.parseBoolean(String.valueOf(tag));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean validateEmail() {
        String account = emailEdit.getText().toString().trim();
        // The value is trimmed before the check, so surrounding spaces are accepted; an empty
        // value fails without reaching RegexUtils.isEmail.
        if (TextUtils.isEmpty(account) || !RegexUtils.isEmail(account)) {
            showMessage(getString(ResourcesUtils.getStringID("rastar_sdk_email_incorrect_tips", getActivity())));
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showMessage(getString(ResourcesUtils.getStringID("rastar_sdk_password_incorrect_tips", getActivity())));
            return false;
        }
        return true;
    }

    private boolean validateCode() {
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showMessage(getString(ResourcesUtils.getStringID("rastar_sdk_verification_incorrect_tips", getActivity())));
            return false;
        }
        return true;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {}
    };

    @Override
    public void showLoading() {

    }
}
