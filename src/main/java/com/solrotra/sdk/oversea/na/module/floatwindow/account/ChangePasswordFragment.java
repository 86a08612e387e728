/*
 * Lets a user type a new password twice and asks the presenter to reset the password for the
 * account held in the public email field. onCreate creates the presenter. onCreateView inflates
 * the layout, and initViews finds the views, wires the clicks and watchers, masks both fields and
 * applies the theme. onClick dispatches back, confirm and the two eye toggles. The confirm path
 * sends a request only after validatePasswords passes. The presenter answers through
 * onChangeSuccess, showError or showMessage, and all of these write to one tip view.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.KeyboardUtils;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.password.ChangePasswordPresenter;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.password.ChangePasswordView;
import com.solrotra.sdk.oversea.na.module.floatwindow.impl.PasswordResetPresenter;

/**
 * 用户修改密码Fragment
 */
public class ChangePasswordFragment extends BaseFragment implements ChangePasswordView {

    private EditText newPasswordEtv;
    private EditText repeatPasswordEtv;

    private ImageView newPasswordImg;
    private ImageView repeatPasswordImg;

    private LinearLayout newPasswordLayout;
    private LinearLayout repeatPasswordLayout;

    private ImageButton newEyeBtn;
    private ImageButton repeatEyeBtn;
    private Button confirmBtn;
    private ImageButton backBtn;
    private TextView tipTv;
    private TextView changePwdTitle;
    private ChangePasswordPresenter presenter;
    /**
     * Passed as is to resetPassword. This class never assigns it, so it stays null unless a caller
     * sets it on the instance.
     */
    public String email = null;

    /**
     * With null args no arguments are set on the fragment.
     */
    public static ChangePasswordFragment newInstance(Bundle args) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();

        if (args != null) {
            changePasswordFragment.setArguments(args);
        }
        return changePasswordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view, so the confirm click can always reach it.
        this.setPresenter(new PasswordResetPresenter(getActivity(), this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_email_change_pwd", getActivity()), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Hidden first, so only a message caused by this click can stay visible.
        tipTv.setVisibility(View.GONE);// 先隐藏错误提示文字
        if (v.getId() == backBtn.getId()) {
            // Both fields are cleared before navigating away.
            newPasswordEtv.setText("");
            repeatPasswordEtv.setText("");
            if (getActivity() != null) {
                KeyboardUtils.hideKeyboard(getActivity(), backBtn);
            }
            navigateBack();
        } else if (v.getId() == confirmBtn.getId()) {
            if (validatePasswords()) {
                // Sends the trimmed repeat value. validatePasswords has already shown it equal to
                // the trimmed new value, so either field gives the same string. The keyboard is
                // hidden only after the request is made.
                presenter.resetPassword(email, repeatPasswordEtv.getText().toString().trim());
                if (getActivity() != null) {
                    KeyboardUtils.hideKeyboard(getActivity(), confirmBtn);
                }
            }

        } else if (v.getId() == newEyeBtn.getId()) {
            Object tag = newEyeBtn.getTag();
            // A true tag means that field is currently shown in plain text. Each eye button keeps
            // its own tag, so the two fields toggle independently.
            if (tag != null && (boolean) tag) {
                // hide password
                newPasswordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Moves the cursor to the end after swapping the transformation.
                newPasswordEtv.setSelection(newPasswordEtv.getText().length());
                newEyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_close_eye", getActivity()));
                newEyeBtn.setTag(false);
            } else {
                newPasswordEtv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newPasswordEtv.setSelection(newPasswordEtv.getText().length());
                newEyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_open_eye", getActivity()));
                newEyeBtn.setTag(true);
            }
        } else if (v.getId() == repeatEyeBtn.getId()) {
            Object tag = repeatEyeBtn.getTag();
            if (tag != null && (boolean) tag) {
                // hide password
                repeatPasswordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                repeatPasswordEtv.setSelection(repeatPasswordEtv.getText().length());
                repeatEyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_close_eye", getActivity()));
                repeatEyeBtn.setTag(false);
            } else {
                repeatPasswordEtv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                repeatPasswordEtv.setSelection(repeatPasswordEtv.getText().length());
                repeatEyeBtn.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_open_eye", getActivity()));
                repeatEyeBtn.setTag(true);
            }
        }

    }

    private void initViews(View view) {
        newPasswordEtv = (EditText) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_etv", getActivity()));
        repeatPasswordEtv = (EditText) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_repeat_etv", getActivity()));
        newEyeBtn = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_eprep_eye_btn", getActivity()));
        repeatEyeBtn = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_eprep_eye_repeat_btn", getActivity()));
        confirmBtn = (Button) view.findViewById(ResourcesUtils.getID("rs_eprep_confirm_btn", getActivity()));
        backBtn = (ImageButton) view.findViewById(ResourcesUtils.getID("rs_eprep_back_btn", getActivity()));
        tipTv = (TextView) view.findViewById(ResourcesUtils.getID("rs_eprep_tips_tv", getActivity()));
        changePwdTitle = (TextView) view.findViewById(ResourcesUtils.getID("rs_eprep_email_change_pwd_title", getActivity()));
        newPasswordImg = (ImageView) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_image", getActivity()));
        repeatPasswordImg = (ImageView) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_repeat_image", getActivity()));
        newPasswordLayout = (LinearLayout) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_ll", getActivity()));
        repeatPasswordLayout = (LinearLayout) view.findViewById(ResourcesUtils.getID("rs_eprep_pwd_repeat_ll", getActivity()));

        newPasswordEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        repeatPasswordEtv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Both fields start masked, and neither eye button has a tag yet, so the first press on
        // either one reveals its field.
        newPasswordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repeatPasswordEtv.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // 事件绑定
        bindClick(backBtn, this);
        bindClick(newEyeBtn, this);
        bindClick(repeatEyeBtn, this);
        bindClick(confirmBtn, this);

        // 事件监听
        newPasswordEtv.addTextChangedListener(new TextWatcher() {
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
        repeatPasswordEtv.addTextChangedListener(new TextWatcher() {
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

        setupPasswordInput(newPasswordEtv);
        setupPasswordInput(repeatPasswordEtv);

        // Runs last, because it recolors views that must already have been found.
        applyTheme(getActivity());
    }

    private void applyTheme(Context context) {
        // The dark palette is used only when sdkInfo exists and its theme is "1". In that branch
        // the title color is resolved through getResources with a color id, while the other colors
        // go through ResourcesUtils.getColor.
        if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme)) {
            changePwdTitle.setTextColor(getResources().getColor(ResourcesUtils.getColorID("rastar_sdk_text_gray", context)));
            newPasswordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_1b3e63", context));
            repeatPasswordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_1b3e63", context));
            newPasswordImg.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_lock_icon_l", context));
            repeatPasswordImg.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_float_lock_icon_l", context));
            newPasswordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            newPasswordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_dark", context));
            repeatPasswordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_white", context));
            repeatPasswordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_dark", context));
            tipTv.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
            confirmBtn.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_dark", context));
        }else {
            changePwdTitle.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            newPasswordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_ededed", context));
            repeatPasswordLayout.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_color_ededed", context));
            newPasswordImg.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_user_lock_icon", context));
            repeatPasswordImg.setImageResource(ResourcesUtils.getDrawableID("rastar_sdk_user_lock_icon", context));
            newPasswordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            newPasswordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_light", context));
            repeatPasswordEtv.setTextColor(ResourcesUtils.getColor("rastar_sdk_color_black", context));
            repeatPasswordEtv.setHintTextColor(ResourcesUtils.getColor("rastar_sdk_float_item_hint_color_light", context));
            tipTv.setTextColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
            confirmBtn.setBackgroundColor(ResourcesUtils.getColor("rastar_sdk_float_color_red_light", context));
        }
    }

    /**
     * backLevel and hasBackLevel come from BaseFragment. Without a back level, a new
     * AccountSecurityFragment is opened instead of popping.
     */
    private void navigateBack(){
        if(hasBackLevel()){
            goBack(backLevel);
        }else{
            startFragment(AccountSecurityFragment.newInstance(null));
        }
    }

    /**
     * 校验两次密码是否一致
     */
    private boolean validatePasswords() {
        // Trimmed before checking, so a field holding only spaces counts as empty.
        String password = newPasswordEtv.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            tipTv.setText(ResourcesUtils.getStringID("rastar_sdk_enter_new_pwd", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }
        String rePassword = repeatPasswordEtv.getText().toString().trim();

        // Checks run in order: new password empty, repeat empty, mismatch. Only the first failure
        // is shown.
        if (TextUtils.isEmpty(rePassword)) {
            tipTv.setText(ResourcesUtils.getStringID("rastar_sdk_enter_new_pwd_again", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }

        // A case-sensitive comparison of trimmed values, so " abc" and "abc " match but "Abc" and
        // "abc" do not.
        if (!password.equals(rePassword)) {
            tipTv.setText(ResourcesUtils.getStringID("rastar_sdk_two_times_password_no_match", getActivity()));
            tipTv.setVisibility(View.VISIBLE);
            return false;
        }
        return true;

    }


    @Override
    public void showError(String error) {
        tipTv.setText(error);
        tipTv.setVisibility(View.VISIBLE);
    }

    /**
     * Loading states from the presenter are ignored on this screen.
     */
    @Override
    public void showLoading(int state) {
    }

    @Override
    public void onChangeSuccess() {
        newPasswordEtv.setText("");
        repeatPasswordEtv.setText("");
        // Clears both fields and any old tip before leaving for the success screen.
        tipTv.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        // Success view type 4, with one more back level than this screen has; for example, 2
        // becomes 3.
        bundle.putInt("param_success_view_type", 4);
        bundle.putInt("param_back_level", backLevel + 1);
        startFragment(SuccessFragment.newInstance(bundle));
    }

    @Override
    public void showMessage(String msg) {
        // Messages use the same tip view and error color as errors.
        showError(msg);
    }

    @Override
    public void setPresenter(ChangePasswordPresenter presenter) {
        this.presenter = presenter;
    }
}
