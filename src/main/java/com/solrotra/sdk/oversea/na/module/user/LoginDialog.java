/*
 * Builds a top-of-screen welcome banner whose text depends on the login type, and on show posts a
 * dismiss to the main looper two seconds later. The window flags let the game keep running under
 * it: the banner takes no focus, dims nothing and passes outside touches through.
 */
package com.solrotra.sdk.oversea.na.module.user;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * 登录成功欢迎框: a banner at the top of the game telling which kind of account signed in. It
 * closes by itself after a short time and never blocks the game.
 */
public class LoginDialog extends Dialog {

    private static final long SHOW_TIME_MS = 2000;

    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoginDialog(Activity activity, int loginType) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_dialog_login_welcome", activity));
        TextView typeText = findViewById(ResourcesUtils.getID("rs_lw_type_tv", activity));
        // typeName gives a string resource name, and getStringID turns it into the id that setText
        // takes.
        typeText.setText(ResourcesUtils.getStringID(typeName(loginType), activity));

        // No frame, no dim, no focus, and touches outside the banner go to the game.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.TOP);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    @Override
    public void show() {
        super.show();
        // The timer starts at each show, so a second show posts another dismiss two seconds after
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, SHOW_TIME_MS);
    }

    /**
     * Shown for Facebook, email, guest and silent login (UserManager.onLoginSuccess); silent
     * login signs in the account last used on this device, whatever its kind.
     */
    private static String typeName(int loginType) {
        // Example: LOGIN_TYPE_EMAIL picks the email text; any value not listed, not only silent,
        // picks the last-account text.
        switch (loginType) {
            case UserManager.LOGIN_TYPE_FACEBOOK:
                return "rastar_sdk_login_welcome_facebook";
            case UserManager.LOGIN_TYPE_EMAIL:
                return "rastar_sdk_login_welcome_email";
            case UserManager.LOGIN_TYPE_GUEST:
                return "rastar_sdk_login_welcome_guest";
            default: // LOGIN_TYPE_SILENT
                return "rastar_sdk_login_welcome_last";
        }
    }
}
