/*
 * Collects an email, a verification code and a password, then asks the presenter either to bind
 * the email or to change an existing binding, depending on the bind type read from the arguments
 * in onCreate. Every button goes through onClick. The validate helpers store the trimmed input
 * into the email, vcode and password fields, which are then handed to the presenter. One
 * CountDownTimer, tracked by isTimerStart, limits how often code requests can be sent; it is
 * stopped on back, on resetVerifyCode(1) and in onDestroyView. The presenter reports back through
 * showMessage, showError, onBindSuccess and resetVerifyCode.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.RegexUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.KeyboardUtils;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail.BindEmailPresenter;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.bindemail.BindEmailView;
import com.solrotra.sdk.oversea.na.module.floatwindow.impl.EmailBindPresenter;

public class BindEmailFragment extends BaseFragment implements BindEmailView {

    private Button getCodeButton;
    /**
     * True from the moment a countdown starts until it finishes or is cancelled; while it is set,
     * requestVerifyCode neither starts another timer nor sends another request.
     */
    private boolean isTimerStart = false;

    private ImageButton backBtn;

    private LinearLayout emailLayout;
    private LinearLayout safetyLayout;
    private LinearLayout passwordLayout;

    private ImageView emailIcon;
    private ImageView safetyIcon;
    private ImageView passwordIcon;

    private EditText emailEtv;
    private EditText passwordEtv;
    private EditText vcodeEtv;

    private ImageButton eyeBtn;
    private TextView tipTv;
    private Button bindingBtn;
    private TextView bindEmailTitle;

    private CountDownTimer countDownTimer;

    /**
     * Written only by the validators, so each presenter call receives the values from the latest
     * validation pass.
     */
    private String email, vcode, password;

    public BindEmailPresenter presenter;
    /**
     * Sixty seconds, ticked every 1000 ms, so the button counts down by one each second from about
     * 60.
     */
    private long countdownMillis = 60 * 1000;
    // 修改或绑定
    private int bindType = 1;
    public static final int TYPE_BIND = 1; // 绑定

    public static final int TYPE_CHANGE_BIND = 2; // 修改绑定

    /**
     * Argument keys read in onCreate; backLevelKey is also written into the success screen's
     * bundle with the level raised by one.
     */
    public static final String bindTypeKey = "param_bind_type";
    public static final String oldEmailKey = "param_old_email";
    public static final String backLevelKey = "param_back_level";
    private String oldEmail = "";
    /**
     * Number of levels passed to goBack when leaving; stays 1 when no argument is given.
     */
    private int targetBackLevel = 1;

    /**
     * Loading is not shown on this screen; the call does nothing.
     */
    @Override
    public void showLoading() {
    }

    /**
     * With null args no arguments are set, so onCreate keeps the defaults: TYPE_BIND, an empty old
     * email and back level 1.
     */
    public static BindEmailFragment newInstance(Bundle args) {
        BindEmailFragment bindEmailFragment = new BindEmailFragment();
        if (args != null) {
            bindEmailFragment.setArguments(args);
        }
        return bindEmailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before any view exists, because onDestroyView and every
        // click path dereference it.
        setPresenter(new EmailBindPresenter(getActivity(), this));
        Bundle arguments = getArguments();
        if (arguments != null) {
            // onClick tests only for TYPE_CHANGE_BIND, so any other value takes the plain bind
            // path there.
            bindType = arguments.getInt(bindTypeKey, TYPE_BIND);
            oldEmail = arguments.getString(oldEmailKey, "");
            targetBackLevel = arguments.getInt(backLevelKey, 1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by name at runtime through ResourcesUtils.
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_bind_email", getActivity()), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void setPresenter(BindEmailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled and nulled so that a later tick cannot write to the discarded
        // button. isTimerStart is cleared so that a recreated view can request a code again.
        presenter.reset();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            isTimerStart = false;
        }
    }

    /**
     * 初始化控件
     */
    private void initViews(View view) {
        backBtn = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_be_back_btn", getActivity()));
        // UI对象
        emailLayout = (LinearLayout) view.findViewById(ResourcesUtils.getID("rs_be_email_ly", getActivity()));
        safetyLayout = (LinearLayout) view.findViewById(ResourcesUtils.getID("rs_be_safe_ly", getActivity()));
        passwordLayout = (LinearLayout) view.findViewById(ResourcesUtils.getID("rs_be_pwd_ly", getActivity()));
        emailIcon = (ImageView) view.findViewById(ResourcesUtils.getID("rs_be_email_img", getActivity()));
        safetyIcon = (ImageView) view.findViewById(ResourcesUtils.getID("rs_be_safe_img", getActivity()));
        passwordIcon = (ImageView) view.findViewById(ResourcesUtils.getID("rs_be_lock_img", getActivity()));
        emailEtv = (EditText) view.findViewById(ResourcesUtils.getID("rs_be_input_email_etv", getActivity()));
        vcodeEtv = (EditText) view.findViewById(ResourcesUtils.getID("rs_be_input_vcode_etv", getActivity()));
        passwordEtv = (EditText) view.findViewById(ResourcesUtils.getID("rs_be_input_pwd_etv", getActivity()));
        getCodeButton = (Button) view.findViewById(ResourcesUtils.getID("rs_be_get_vcode_btn", getActivity()));
        eyeBtn = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_be_eye_btn", getActivity()));
        tipTv = (TextView) view.findViewById(ResourcesUtils.getID("rs_be_exist_tip_tv", getActivity()));
        bindingBtn = (Button) view.findViewById(ResourcesUtils.getID("rs_be_binding_btn", getActivity()));
        bindEmailTitle = (TextView) view.findViewById(ResourcesUtils.getID("rs_bind_email_title", getActivity()));
        emailEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The code field also uses the password input variation; the eye button toggles only the
        // password field.
        vcodeEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // 设置密码输入样式
        setupPasswordInput(passwordEtv);

        // Must run after every findViewById above, because it recolors those views.
        applyTheme(getActivity());

        // 绑定事件监听
        bindClick(backBtn, this);
        bindClick(getCodeButton, this);
        bindClick(eyeBtn, this);
        bindClick(bindingBtn, this);

        // 输入框输入等监听
        emailEtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                tipTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        vcodeEtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                tipTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordEtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tipTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 开始默认为密文
        passwordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // 默认隐藏错误提示
        tipTv.setVisibility(View.GONE);
    }

    /**
     * Uses the dark palette only when sdkInfo exists and its theme is "1"; a null sdkInfo or any
     * other value gives the light palette.
     */
    private void applyTheme(Context context) {
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme)) {
            bindEmailTitle.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            emailLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_dark", context));
            safetyLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_dark", context));
            passwordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_dark", context));

            emailIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_email_icon_white", context));
            safetyIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_safe_icon_l", context));
            passwordIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_lock_icon_l", context));

            emailEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_dark", context));
            vcodeEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_dark", context));
            passwordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_dark", context));

            emailEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            vcodeEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            passwordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));

            getCodeButton.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_eeeeee", context));

            tipTv.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
            bindingBtn.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
        }else {
            bindEmailTitle.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            emailLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_light", context));
            safetyLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_light", context));
            passwordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_item_input_bg_light", context));

            emailIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_user_email_icon", context));
            safetyIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_safety_icon", context));
            passwordIcon.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_user_lock_icon", context));

            emailEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_light", context));
            vcodeEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_light", context));
            passwordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_light", context));

            emailEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            vcodeEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            passwordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));

            getCodeButton.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_666666", context));

            tipTv.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
            bindingBtn.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing the tip first means that only a message produced by this click can remain
        // visible.
        tipTv.setVisibility(View.GONE);// 先隐藏提示框
        if (v.getId() == getCodeButton.getId()) {
            if (validateEmail()) {
                // The request type is "change_bind" when changing a binding and "bind" otherwise.
                if (TYPE_CHANGE_BIND == bindType) {
                    requestVerifyCode(email, "change_bind");
                } else {
                    requestVerifyCode(email, "bind");
                }

            }
        } else if (v.getId() == bindingBtn.getId()) {
            // The getActivity check skips hiding the keyboard when the fragment is detached.
            if (getActivity() != null) {
                KeyboardUtils.hideKeyboard(getActivity(), bindingBtn);
            }
            // The && stops at the first failure, so only one message shows. For example, with a
            // bad email, vcode and password are not re-read and keep their earlier values.
            if (validateEmail() && validateCode() && validatePassword()) {
                if (TYPE_CHANGE_BIND == bindType) {
                    // oldEmail comes from the arguments and is "" when it was not supplied.
                    presenter.changeBindEmail(oldEmail, email, vcode, password);
                } else {
                    // 调用绑定邮箱服务
                    presenter.bindEmail(email, vcode, password);
                }
            }
        } else if (v.getId() == eyeBtn.getId()) {
            Object tag = eyeBtn.getTag();
            // A true tag means the password is currently visible. The cast expects the tag to hold
            // only the Boolean values set in this branch.
            if (tag != null && (boolean) tag) {
                // hide password
                passwordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Moves the cursor to the end of the text after the transformation is swapped.
                passwordEtv.setSelection(passwordEtv.getText().length());
                eyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_close_eye", getActivity()));
                eyeBtn.setTag(false);
            } else {
                passwordEtv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordEtv.setSelection(passwordEtv.getText().length());
                eyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_open_eye", getActivity()));
                eyeBtn.setTag(true);
            }

        } else if (v.getId() == backBtn.getId()) {
            if (getActivity() != null) {
                KeyboardUtils.hideKeyboard(getActivity(), backBtn);
            }
            // Inputs are cleared before the fragment leaves.
            emailEtv.setText("");
            vcodeEtv.setText("");
            passwordEtv.setText("");
            // The timer is cancelled and the button label restored. The reference is kept, and
            // onDestroyView later cancels it again harmlessly.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity()));
                isTimerStart = false;
            }
            goBack(targetBackLevel);
        }
    }

    /**
     * showMessage and showError both write to the same tip view in the same color.
     */
    @Override
    public void showMessage(String msg) {
        tipTv.setVisibility(View.VISIBLE);
        tipTv.setText(msg);
    }

    @Override
    public void showError(String error) {
        tipTv.setVisibility(View.VISIBLE);
        tipTv.setText(error);
    }

    @Override
    public void onBindSuccess() {
        emailEtv.setText("");
        vcodeEtv.setText("");
        passwordEtv.setText("");
        Bundle bundle = new Bundle();
        // The success screen type is 1 for a new binding and 5 for every other bind type.
        if (bindType == TYPE_BIND) {
            bundle.putInt("param_success_view_type", 1);
        } else {
            bundle.putInt("param_success_view_type", 5);
        }
        // Hands the success screen one level more than this screen received, so 1 becomes 2.
        bundle.putInt(backLevelKey, targetBackLevel + 1);
        startFragment(SuccessFragment.newInstance(bundle));
    }

    @Override
    public void resetVerifyCode(int state) {
        // Only state 1 stops the countdown and restores the label; any other state leaves the
        // timer running.
        if (1 == state) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_get_verification_code", getActivity()));
                isTimerStart = false;
            }
        }
    }

    /**
     * 验证email格式
     *
     * @return true - 验证正确
     */
    private boolean validateEmail() {
        email = emailEtv.getText().toString().trim();
        // The empty check runs before the regex, so blank input fails without calling RegexUtils.
        if (TextUtils.isEmpty(email) || !RegexUtils.isEmail(email)) {
            tipTv.setText(ResourcesUtils.getString("rastar_sdk_email_incorrect_tips", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    private boolean validateCode() {
        vcode = vcodeEtv.getText().toString().trim();
        if (TextUtils.isEmpty(vcode)) {
            tipTv.setText(ResourcesUtils.getString("rastar_sdk_verification_incorrect_tips", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * 验证密码是否为空
     *
     * @return true - 验证正确
     */
    private boolean validatePassword() {
        password = passwordEtv.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            tipTv.setText(ResourcesUtils.getString("rastar_sdk_password_incorrect_tips", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    /**
     * 启动定时器，并请求发送验证码
     *
     * @param email 邮箱
     * @param type  发业务验证码的类型
     */
    private void requestVerifyCode(String email, String type) {
        // While a countdown runs, a click only logs and sends nothing.
        if (!isTimerStart) {// 如果当前定时器正在运行，不重复请求验证码
            isTimerStart = true;
            LogUtils.d("timer start");
            // The timer starts before the request is sent. If the presenter reports a failure, it
            // can stop the timer through resetVerifyCode(1).
            countDownTimer = new CountDownTimer(countdownMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Appends "(%d)" to the resend text and fills it with whole seconds left; for
                    // example, 45500 ms shows 45.
                    getCodeButton.setText(String.format(ResourcesUtils.getString(
                            "rastar_sdk_resend", getActivity()) + "(%d)", (int) (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    LogUtils.d("timer onFinish");
                    isTimerStart = false;
                    // When the countdown ends, the label shows the resend text without a count and
                    // a new request is allowed.
                    getCodeButton.setText(ResourcesUtils.getStringID("rastar_sdk_resend", getActivity()));
                }
            }.start();
            presenter.sendBindCode(email, type);
        } else {
            LogUtils.d("请稍后再试");
        }

    }
}
