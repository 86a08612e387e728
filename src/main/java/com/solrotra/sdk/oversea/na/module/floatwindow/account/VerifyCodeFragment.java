/*
 * Lets the user request an email verification code and submit it, then opens either new-email
 * binding or password change, chosen by the "extra_type" argument. Requests go through an
 * UnbindEmailPresenter created in onCreate, and the presenter calls back through the
 * UnbindEmailView methods with errors or success. The get-code button starts a 60 second
 * CountDownTimer, and isCounting blocks repeat sends until it ends; back, showErrorAndReset and
 * onDestroyView each cancel it. Submitting disables the input, get-code and next controls until
 * onVerifySuccess or showSendError enables them again.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.KeyboardUtils;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail.UnbindEmailContract;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.unbindemail.UnbindEmailView;
import com.solrotra.sdk.oversea.na.module.floatwindow.impl.UnbindEmailPresenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送验证码界面
 * 使用Presenter模式, 将业务逻辑放入Presenter中
 * 目前该界面只用于修改密码/修改绑定邮箱。
 */
public class VerifyCodeFragment extends BaseFragment implements UnbindEmailView {
    /**
     * Argument key for the page type. The values acted on are "change_bind" and "forget_pwd"; any
     * other value keeps the layout's title, and a successful verify then opens nothing.
     */
    public static final String EXTRA_TYPE = "extra_type";
    private ImageButton backButton;
    private EditText codeInput;
    private Button getCodeButton;
    private TextView errorTips;
    private Button nextButton;
    private TextView descView;
    private TextView titleView;
    private ImageView iconView;
    private LinearLayout inputContainer;

    private UnbindEmailContract presenter;
    /**
     * True from a send until the timer finishes or is reset; while it is true, further get-code
     * taps only log.
     */
    private boolean isCounting = false;
    /**
     * Length of the resend countdown, 60000 ms, ticked once per second.
     */
    private long countdownMillis = 60 * 1000L;
    private CountDownTimer countDownTimer;
    /**
     * Set by checkInput to the trimmed text, and handed to the presenter on submit.
     */
    private String inputCode;
    private String type = "";

    public static VerifyCodeFragment newInstance(Bundle bundle) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read, so the presenter exists even when goBack is
        // called below.
        setPresenter(new UnbindEmailPresenter(getActivity(), this));

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.type = bundle.getString(EXTRA_TYPE, "");
        }

        // Only an empty type is checked; typed pages stay open for bound accounts.
        if (TextUtils.isEmpty(this.type)  && isBoundAccount()) {
            // 如果页面类型为默认(无样式,多场景使用),则判断若为已登录用户直接返回
            goBack();
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_verify_code", getActivity()), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops ticks that would otherwise write to getCodeButton after its view is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Any tap clears the previous error before it is handled.
        errorTips.setVisibility(View.GONE);
        if (v.getId() == getCodeButton.getId()) {
            // 发邮件验证码
            if (!isCounting) {
                // The send is requested before the timer starts, and isCounting is set at once, so
                // a quick second tap is ignored even before the first tick.
                presenter.sendUnbindCode(type);
                isCounting = true;
                LogUtils.d("timer start");
                countDownTimer = new CountDownTimer(countdownMillis, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The seconds shown are truncated: 59400 ms left shows "(59)".
                        getCodeButton.setText(String.format(getString(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity())) + "(%d)", (int) (millisUntilFinished / 1000L)));
                    }

                    @Override
                    public void onFinish() {
                        LogUtils.d("timer onFinish");
                        isCounting = false;
                        // After the countdown the button reads as resend instead of get code, and
                        // sending is allowed again.
                        getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity()));
                    }
                };
                countDownTimer.start();
            } else {
                LogUtils.d("请稍后再试");
            }

        } else if (v.getId() == nextButton.getId()) {
            // An empty or all-space code stops here with an error, and nothing is sent.
            if (checkInput()) {
                if (getActivity() != null) {
                    KeyboardUtils.hideKeyboard(getActivity(), nextButton);
                }
                // 提交
                codeInput.setEnabled(false);
                getCodeButton.setEnabled(false);
                nextButton.setEnabled(false);
                // The controls stay disabled until onVerifySuccess or showSendError enables them;
                // showError and showErrorAndReset do not.
                presenter.verifyUnbindEmail(type, inputCode);
            }
        } else if (v.getId() == backButton.getId()) {
            if (getActivity() != null) {
                KeyboardUtils.hideKeyboard(getActivity(), backButton);
            }

            // 重置发送状态与发送间隔时间再返回
            if (countDownTimer != null) {
                // The countdown is dropped and the label restored, so the next send is allowed at
                // once.
                countDownTimer.cancel();
                countDownTimer = null;
                getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity()));
                isCounting = false;
            }
            // The typed code is cleared before leaving.
            codeInput.setText("");
            
            // Bound accounts go back to the previous screen; others call finish instead.
            if (isBoundAccount()) {
                goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void setPresenter(UnbindEmailContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showError(String errorTips) {
        // 展示错误信息
        this.errorTips.setVisibility(View.VISIBLE);
        // Shows the message only; the countdown and the enabled state of the controls are left as
        // they are.
        this.errorTips.setText(errorTips);
    }

    @Override
    public void showErrorAndReset(String errorTips) {
        this.errorTips.setVisibility(View.VISIBLE);
        this.errorTips.setText(errorTips);
        // 重置发送状态与发送间隔时间
        if (countDownTimer != null) {
            // Unlike showError, this also drops the countdown so a new code can be requested at
            // once.
            countDownTimer.cancel();
            countDownTimer = null;
            getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity()));
            isCounting = false;
        }
    }

    @Override
    public void onVerifySuccess(String extra) {
        Bundle bundle = new Bundle();
        // Re enable the input layer
        codeInput.setEnabled(true);
        getCodeButton.setEnabled(true);
        nextButton.setEnabled(true);

        // change_bind opens BindEmailFragment in change mode and forget_pwd opens
        // ChangePasswordFragment; both pass param_back_level 2.
        if ("change_bind".equals(type)) {
            // 绑定新邮箱
            bundle.putInt("param_bind_type", BindEmailFragment.TYPE_CHANGE_BIND);
            bundle.putInt("param_back_level", 2);
            // 判断旧邮箱是否存在，若有则添加临时变量
            if (!TextUtils.isEmpty(extra)) {
                // extra is decoded with SDKUtils.decodeSpecial and parsed as JSON; a non-empty
                // "old_bind_v" is passed on as param_old_email, and a parse failure only skips
                // that field, so the next screen still opens.
                extra = SDKUtils.decodeSpecial(extra);
                try {
                    JSONObject json = new JSONObject(extra);
                    String oldEmail = json.optString("old_bind_v");
                    if (!TextUtils.isEmpty(oldEmail)) {
                        bundle.putString("param_old_email", oldEmail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startFragment(BindEmailFragment.newInstance(bundle));
        } else if ("forget_pwd".equals(type)) {
            // 修改密码
            bundle.putInt("param_back_level", 2);
            startFragment(ChangePasswordFragment.newInstance(bundle));
        }
    }

    @Override
    public void showSendError(String errorTips) {
        // 展示发送错误信息
        this.errorTips.setVisibility(View.VISIBLE);
        // This path enables the controls that a submit disabled, so the user can try again.
        this.errorTips.setText(errorTips);
        // Re enable the input layer
        codeInput.setEnabled(true);
        getCodeButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    private void initViews(View root) {
        backButton = (ImageButton) root.findViewById(ResourcesUtils.getID("rs_btn_verify_code_back", getActivity()));
        codeInput = (EditText) root.findViewById(ResourcesUtils.getID("rs_et_verify_code_input", getActivity()));
        getCodeButton = (Button) root.findViewById(ResourcesUtils.getID("rs_btn_verify_code_get", getActivity()));
        errorTips = (TextView) root.findViewById(ResourcesUtils.getID("rs_tv_verify_code_error_tips", getActivity()));
        nextButton = (Button) root.findViewById(ResourcesUtils.getID("rs_btn_verify_code_next", getActivity()));
        descView = (TextView) root.findViewById(ResourcesUtils.getID("rs_tv_verify_code_desc", getActivity()));
        titleView = (TextView) root.findViewById(ResourcesUtils.getID("rs_tv_verify_code_title", getActivity()));
        iconView = (ImageView) root.findViewById(ResourcesUtils.getID("rs_iv_verify_code_icon", getActivity()));
        inputContainer = (LinearLayout) root.findViewById(ResourcesUtils.getID("rs_ll_verify_code_input_content", getActivity()));
        // The password variation masks the typed code.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        errorTips.setVisibility(View.GONE);

        // 不同主题展示
        applyTheme(getActivity());

        bindClick(backButton, this);
        bindClick(getCodeButton, this);
        bindClick(nextButton, this);

        // 界面数据展示
        // 判断页面类型是否为更换绑定邮箱
        if ("change_bind".equals(type)) {
            // The title is set only for the two known types; otherwise the layout's title stays.
            titleView.setText(ResourcesUtils.getString("rastar_sdk_change_bound_email", getActivity()));
        } else if ("forget_pwd".equals(type)) {
            // 修改密码
            titleView.setText(ResourcesUtils.getString("rastar_sdk_change_password", getActivity()));
        }
    }

    private void applyTheme(Context context) {
        // Theme "1" applies a light-on-dark palette and the safe_icon_l drawable; any other theme,
        // or a null sdkInfo, applies the dark-on-light palette. In both branches the error text
        // and the next button share one red.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(
                CoreSdkManager.getInstance().sdkInfo.theme)) {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            descView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_eeeeee", context));
            inputContainer.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_1b3e63", context));
            codeInput.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            codeInput.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            getCodeButton.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            codeInput.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            iconView.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_safe_icon_l", context));

            errorTips.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
            nextButton.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
        } else {
            titleView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            descView.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            inputContainer.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_ededed", context));
            codeInput.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            codeInput.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            getCodeButton.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));
            iconView.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_safety_icon", context));

            errorTips.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
            nextButton.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
        }
    }

    private boolean checkInput() {
        // The trimmed value is stored even when the check fails, and this value is what
        // verifyUnbindEmail receives.
        inputCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(inputCode)) {
            errorTips.setText(ResourcesUtils.getStringID("rastar_sdk_verification_incorrect_tips", getActivity()));
            errorTips.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }
}
