/*
 * First step of the email password reset: the user enters an email, asks for a code, then submits
 * the email and code for verification. onClick validates the input with checkEmail and checkCode
 * before calling the EmailForgetPresenter, which answers through onSendCodeResult and
 * onVerifyResult. A Handler drives a 60-second countdown on the get-code button by re-posting
 * MSG_COUNTDOWN with a shrinking arg1 until it reaches 0. When verification succeeds, the email is
 * put into the arguments bundle and passed on to ResetPasswordSubmitFragment.
 */
package com.solrotra.sdk.oversea.na.module.user.email;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrotra.sdk.library.utils.RegexUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.contract.forget.ForgetPasswordPresenter;
import com.solrotra.sdk.oversea.na.module.user.contract.forget.ForgetPasswordView;
import com.solrotra.sdk.oversea.na.module.user.email2.EmailForgetPresenter;

public class ResetPasswordVerifyFragment extends BaseFragment implements
        Handler.Callback, ForgetPasswordView {
    /**
     * The what code of countdown messages; arg1 carries the seconds left.
     */
    private static final int MSG_COUNTDOWN = 1;
    private ImageButton backButton;
    private EditText emailEdit;
    private EditText codeEdit;
    private Button getCodeButton;
    private TextView tipsText;
    private Button nextButton;

    private ForgetPasswordPresenter presenter;

    /**
     * Built in onCreate from the resend string plus " %ds"; with 42 seconds left, the button shows
     * that string followed by " 42s".
     */
    private String countdownFormat = "";
    /**
     * Created while the fragment is constructed, so it uses the looper of that thread; passing
     * this as the callback sends its messages to handleMessage.
     */
    private Handler handler = new Handler(Looper.myLooper(), this);

    /**
     * Defaults to 1 when the arguments are missing or lack "extra_login_dialog_type".
     */
    private int loginDialogType = 1;

    public static ResetPasswordVerifyFragment newInstance(Bundle bundle) {
        ResetPasswordVerifyFragment fragment = new ResetPasswordVerifyFragment();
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
        }

        setPresenter(new EmailForgetPresenter(getActivity(), this));

        // Built once here and reused by every countdown tick in handleMessage.
        countdownFormat = getString(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity())) + " %ds";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_email_reset_pwd_verify", getActivity()), container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops any pending tick when the view is torn down, so no delayed message keeps the
        // countdown running afterwards.
        if (handler != null && handler.hasMessages(MSG_COUNTDOWN)) {
            handler.removeMessages(MSG_COUNTDOWN);
        }
    }

    @Override
    public void showLoading(int type) {

    }

    @Override
    public void showTips(String tips) {
        tipsText.setText(tips);
        tipsText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVerifyResult(int resultCode, String tips) {
        // Result code 1 shows the tip and moves focus to the code field; code 2 means verified and
        // moves on; any other code is ignored.
        switch (resultCode) {
            case 1:
                showTips(tips);
                codeEdit.requestFocus();
                break;
            case 2:
                emailEdit.setText("");
                codeEdit.setText("");

                // When arguments exist, "extra_email" is added to that same bundle, so the dialog
                // type travels along with it; without arguments a new bundle holds only the email.
                Bundle bundle = getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // On this path the tips argument carries the email, which the submit screen reads
                // back under "extra_email".
                bundle.putString("extra_email", tips);
                startFragment(ResetPasswordSubmitFragment.newInstance(bundle));

                break;
            default:
                break;
        }
    }

    @Override
    public void onSendCodeResult(int resultCode, String tips) {
        // The tip is shown for every result code; code 1 also stops the countdown and enables the
        // button again right away, so a new code can be requested at once.
        showTips(tips);
        switch (resultCode) {
            case 1:
                if (handler != null && handler.hasMessages(MSG_COUNTDOWN)) {
                    handler.removeMessages(MSG_COUNTDOWN);
                }
                getCodeButton.setText(getString(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity())));
                getCodeButton.setEnabled(true);
                break;
            default:
                break;
        }

    }

    @Override
    public void setPresenter(ForgetPasswordPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        tipsText.setVisibility(View.GONE);
        if (v.getId() == backButton.getId()) {
            emailEdit.setText("");
            codeEdit.setText("");
            goBack();
        } else if (v.getId() == getCodeButton.getId()) {
            // Any code typed earlier is cleared before a new one is requested.
            codeEdit.setText("");
            if (checkEmail()) {
                // The button is disabled and the first tick (arg1 60) is posted before the
                // presenter call, so repeated taps cannot start a second countdown while the
                // request runs.
                getCodeButton.setEnabled(false);
                handler.sendMessage(handler.obtainMessage(MSG_COUNTDOWN, 60, 0));
                presenter.sendResetPasswordCode(emailEdit.getText().toString().trim());
            }
        } else if (v.getId() == nextButton.getId()) {
            // The && short-circuits, so the code is checked only after the email passes, and at
            // most one tip appears.
            if (checkEmail() && checkCode()) {
                presenter.verifyResetPasswordCode(emailEdit.getText().toString().trim(), codeEdit.getText().toString().trim());
            }
        }
    }

    // Counts the resend button down once per second until it is enabled again.
    @Override
    public boolean handleMessage(Message msg) {
        // Worked trace: arg1 60 shows "…60s" and posts 59 a second later, and so on down to arg1
        // 1, which shows "…1s" and posts 0; arg1 0 restores the label and enables the button.
        // Returns true only for MSG_COUNTDOWN, to mark it handled.
        switch (msg.what) {
            case MSG_COUNTDOWN:
                // Skips the tick while the button has not yet been looked up in initViews.
                if (getCodeButton != null) {
                    int countdown = msg.arg1;
                    if (countdown == 0) {
                        getCodeButton.setText(getString(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity())));
                        getCodeButton.setEnabled(true);
                    } else {
                        getCodeButton.setText(String.format(countdownFormat, countdown));
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_COUNTDOWN, (countdown - 1), 0), 1000);
                    }
                }
                return true;
        }
        return false;
    }

    private void initViews(View view) {
        backButton = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_ibtn_reset_pwd_verify_back", getActivity()));
        emailEdit = (EditText) view.findViewById(ResourcesUtils.getID("rs_et_reset_pwd_verify_email", getActivity()));
        codeEdit = (EditText) view.findViewById(ResourcesUtils.getID("rs_et_reset_pwd_verify_code", getActivity()));
        getCodeButton = (Button) view.findViewById(ResourcesUtils.getID("rs_btn_reset_pwd_verify_get_code", getActivity()));
        tipsText = (TextView) view.findViewById(ResourcesUtils.getID("rs_tv_reset_pwd_verify_tips", getActivity()));
        nextButton = (Button) view.findViewById(ResourcesUtils.getID("rs_btn_reset_pwd_verify_next", getActivity()));

        // Uses email-address text input for the email field; the code field keeps its layout input
        // type.
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        bindClick(backButton, this);
        bindClick(getCodeButton, this);
        bindClick(nextButton, this);

        emailEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);

        tipsText.setVisibility(View.GONE);
    }

    /**
     * An empty email and one that fails RegexUtils.isEmail both show the same tip.
     */
    private boolean checkEmail() {
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !RegexUtils.isEmail(email)) {
            showTips(getString(ResourcesUtils.getStringID("rastar_sdk_email_incorrect_tips", getActivity())));
            return false;
        }
        return true;
    }

    /**
     * Checks only that the trimmed code is not empty; its content is left to the presenter.
     */
    private boolean checkCode() {
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showTips(getString(ResourcesUtils.getStringID("rastar_sdk_verification_incorrect_tips", getActivity())));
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
