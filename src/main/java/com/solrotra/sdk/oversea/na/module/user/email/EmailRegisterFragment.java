/*
 * Drives an email registration screen. The user asks for a verification code and enters it with a
 * password, and the trimmed values go to an EmailBindPresenter, which answers through the
 * BindEmailView callbacks. Registration also needs the user-agreement and privacy-policy boxes
 * ticked when their rows are shown. The rows are hidden when the config asks for agreement in a
 * dialog, or when the matching URL in ApiEndpoints is empty. checkListener keeps the register
 * button enabled only while both boxes are ticked, and the clause dialog ticks or unticks one box.
 * A Handler bound to this fragment reposts a resend countdown once a second until zero, and a
 * failed send or onDestroyView cancels it.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solrotra.sdk.library.utils.RegexUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.dialog.ConfirmDialog;
import com.solrotra.sdk.oversea.na.module.user.contract.bind.BindEmailPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.bind.BindEmailView;
import com.solrotra.sdk.oversea.na.module.user.email2.EmailBindPresenter;

/**
 * 邮箱注册界面
 */
public class EmailRegisterFragment extends BaseFragment implements BindEmailView, Handler.Callback {

    /**
     * The value of the countdown tick, the only message handleMessage handles; any other returns
     * false.
     */
    private static final int COUNTDOWN_MSG = 1;
    private EditText emailEdit, codeEdit, passwordEdit;
    private ImageButton backButton, eyeButton;
    private CheckBox agreementCheck, privateCheck;
    private Button codeButton, agreementButton, privateButton, registerButton;
    private View agreementContainer, privateContainer;
    private BindEmailPresenter presenter;
    /**
     * Built in onCreate from the resend text plus " %ds"; a tick with 7 seconds left shows that
     * text followed by " 7s".
     */
    private String countdownFormat = "";
    /**
     * Bound to the looper of the thread that constructs the fragment, with this fragment as the
     * callback.
     */
    private Handler handler = new Handler(Looper.myLooper(), this);
    /**
     * Defaults to 1 when the extra_login_dialog_type argument is absent; only loginType == 1 is
     * passed to the presenter.
     */
    private int loginType = 1;

    public static EmailRegisterFragment newInstance(Bundle bundle) {
        EmailRegisterFragment fragment = new EmailRegisterFragment();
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

        // The presenter exists before onCreateView, so the click handlers never run without it.
        setPresenter(new EmailBindPresenter(getActivity(), this));
        countdownFormat = getString(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity())) + " %ds";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_email_register", getActivity()), container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping pending ticks keeps handleMessage from updating a button whose view is gone;
        // the countdown does not restart with a new view.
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
        // Reports RESULT_OK with no data before closing.
        setResult(Activity.RESULT_OK, null);
        closeDialog();
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    @Override
    public void onCodeError(String msg) {
        showToast(msg);
        codeEdit.requestFocus();
    }

    @Override
    public void onSendCodeFailed(String msg) {
        showToast(msg);
        // The first tick was queued and the button disabled before the request, so a failure drops
        // the remaining ticks and restores the button right away.
        if (null != handler && handler.hasMessages(COUNTDOWN_MSG)) {
            handler.removeMessages(COUNTDOWN_MSG);
        }
        codeButton.setText(getString(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity())));
        codeButton.setEnabled(true);
    }

    @Override
    public void setPresenter(BindEmailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back clears email and password but leaves the code field before leaving.
        if (v.getId() == backButton.getId()) {
            emailEdit.setText("");
            passwordEdit.setText("");
            goBack();
        } else if (v.getId() == codeButton.getId()) {
            // The old code is cleared first, so the field is empty when a new code is requested,
            // even if the email check then fails.
            codeEdit.setText("");
            if (validateEmail()) {
                // The button is disabled before the request is made, so further clicks cannot
                // start a second countdown; onSendCodeFailed re-enables it.
                codeButton.setEnabled(false);
                handler.sendMessage(handler.obtainMessage(COUNTDOWN_MSG, 60, 0));
                presenter.bindEmailVerification(emailEdit.getText().toString().trim());
            }
        } else if (v.getId() == eyeButton.getId()) {
            // A null eye tag reads as hidden, so the first click shows the password; the selection
            // is then moved to the end of the text.
            if (isPasswordVisible()) {
                eyeButton.setTag(false);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEdit.setSelection(passwordEdit.getText().length());
                eyeButton.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_close_eye", "drawable", getActivity()));
            } else {
                eyeButton.setTag(true);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEdit.setSelection(passwordEdit.getText().length());
                eyeButton.setImageResource(ResourcesUtils.getResourcesID("rastar_sdk_open_eye", "drawable", getActivity()));
            }
        } else if (v.getId() == agreementButton.getId()) {
            // The numbers choose which box the dialog's buttons set: 1 for agreementCheck and 2
            // for privateCheck.
            showClauseDialog(1);
        } else if (v.getId() == privateButton.getId()) {
            showClauseDialog(2);
        } else if (v.getId() == registerButton.getId()) {
            // The && chain stops at the first failing check, so only its toast shows. Agreements
            // are tested last, after email, code and password all pass.
            if (validateEmail() && validateCode() && validatePassword() && checkAgreements()) {
                // Arguments go in the order email, code, password, all trimmed as the validators
                // trim them.
                presenter.registerWithEmailPassword(emailEdit.getText().toString().trim(), codeEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), loginType == 1);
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
     * Looks up every view before any listener is attached. checkListener reads registerButton and
     * both boxes, so all three must be found before the boxes can be ticked further down.
     */
    private void bindViews(View contentView) {
        backButton = (ImageButton) contentView.findViewById(ResourcesUtils.getID("rs_ibtn_email_register_back", getActivity()));
        emailEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_et_email_register_email", getActivity()));
        codeEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_et_email_register_verification_code", getActivity()));
        codeButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_email_register_get_code", getActivity()));
        passwordEdit = (EditText) contentView.findViewById(ResourcesUtils.getID("rs_et_email_register_pwd", getActivity()));
        eyeButton = (ImageButton) contentView.findViewById(ResourcesUtils.getID("rs_ibtn_email_register_pwd_visibility", getActivity()));
        agreementButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_email_register_agreement", getActivity()));
        privateButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_email_register_private", getActivity()));
        agreementContainer = contentView.findViewById(ResourcesUtils.getID("rs_rl_email_register_agreement_container", getActivity()));
        privateContainer = contentView.findViewById(ResourcesUtils.getID("rs_rl_email_register_private_container", getActivity()));
        registerButton = (Button) contentView.findViewById(ResourcesUtils.getID("rs_btn_email_register_register", getActivity()));
        agreementCheck = (CheckBox) contentView.findViewById(ResourcesUtils.getID("rs_cb_email_register_agreement", getActivity()));
        privateCheck = (CheckBox) contentView.findViewById(ResourcesUtils.getID("rs_cb_email_register_private", getActivity()));
        // checkListener is attached before the boxes are ticked at the end of this method, so
        // those setChecked calls can already run it.
        agreementCheck.setOnCheckedChangeListener(checkListener);
        privateCheck.setOnCheckedChangeListener(checkListener);
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        setupPasswordInput(passwordEdit);
        bindClick(backButton, this);
        bindClick(codeButton, this);
        bindClick(eyeButton, this);
        bindClick(agreementButton, this);
        bindClick(privateButton, this);
        bindClick(registerButton, this);
        emailEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        SdkConfig sdkConfig = CoreSdkManager.getInstance().getSdkInfo();
        // With agreementInDialog set, both rows are hidden and registration stays enabled.
        // checkAgreements then ignores both boxes, because it only tests rows that are visible; a
        // null config takes the other branch.
        if (null != sdkConfig && sdkConfig.agreementInDialog) {
            agreementContainer.setVisibility(View.GONE);
            privateContainer.setVisibility(View.GONE);
            registerButton.setEnabled(true);
        } else {
            String agreement = ApiEndpoints.userAgreementUrl;
            String privates = ApiEndpoints.privacyPolicyUrl;
            // An empty URL hides its row, yet both boxes are still ticked, because checkListener
            // needs both ticked to enable the register button.
            agreementContainer.setVisibility(TextUtils.isEmpty(agreement) ? View.GONE : View.VISIBLE);
            privateContainer.setVisibility(TextUtils.isEmpty(privates) ? View.GONE : View.VISIBLE);
            agreementCheck.setChecked(true);
            privateCheck.setChecked(true);
            // The state is set directly as well, because setChecked calls the listener only when
            // the checked state actually changes.
            registerButton.setEnabled(agreementCheck.isChecked() && privateCheck.isChecked());
        }
    }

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

    /**
     * 弹框展示条款，type 1 为用户协议，2 为隐私政策
     */
    private void showClauseDialog(final int type) {
        // Positive ticks the box for the given type, while negative or cancelling the dialog
        // unticks it, and any other button changes nothing. Each change runs checkListener, which
        // updates the register button; a type other than 1 or 2 touches no box.
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (1 == type) {
                            agreementCheck.setChecked(true);
                        } else if (2 == type) {
                            privateCheck.setChecked(true);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (1 == type) {
                            agreementCheck.setChecked(false);
                        } else if (2 == type) {
                            privateCheck.setChecked(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (1 == type) {
                    agreementCheck.setChecked(false);
                } else if (2 == type) {
                    privateCheck.setChecked(false);
                }
            }
        });
        dialog.setType(type);
        dialog.show();
    }

    /**
     * The value is trimmed first, so surrounding spaces are accepted; an empty value fails without
     * reaching RegexUtils.isEmail.
     */
    private boolean validateEmail() {
        String account = emailEdit.getText().toString().trim();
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

    /**
     * Only visible rows count. An unticked box in a hidden row still passes, and with both rows
     * hidden this always returns true.
     */
    private boolean checkAgreements() {
        if ((agreementContainer.getVisibility() == View.VISIBLE && !agreementCheck.isChecked()) ||
                (privateContainer.getVisibility() == View.VISIBLE && !privateCheck.isChecked())) {
            showMessage(getString(ResourcesUtils.getStringID("rastar_sdk_need_agree_to_game_agreement", getActivity())));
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

    /**
     * Runs on every change of either box, including the setChecked calls in bindViews and
     * showClauseDialog. The button is enabled only while both boxes are ticked, even when a row is
     * hidden.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            registerButton.setEnabled(agreementCheck.isChecked() && privateCheck.isChecked());
        }
    };

    @Override
    public void showLoading() {

    }
}
