/*
 * Shows an exit prompt over the game activity, with wording that setLogout takes from the init
 * data's logout config or from built-in strings. The constructor finds the views and makes this
 * dialog the listener of both buttons, so onClick tells them apart by comparing the clicked view
 * with the kept confirm view.
 */
package com.solrotra.sdk.oversea.na.module.logout;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.init.entity.ApiLogout;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * 退出游戏确认框. Confirming exits through CoreSdkManager.userExit(), which answers 1003;
 * cancelling only closes the dialog.
 */
public class LogoutDialog extends Dialog implements View.OnClickListener {

    private final TextView titleText;
    private final TextView contentText;
    /**
     * Kept so onClick can tell the confirm button from cancel; the cancel view is never stored.
     */
    private final View confirmButton;

    public LogoutDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_dialog_logout", activity));
        titleText = findViewById(ResourcesUtils.getID("rs_ld_title_tv", activity));
        contentText = findViewById(ResourcesUtils.getID("rs_ld_content_tv", activity));
        confirmButton = findViewById(ResourcesUtils.getID("rs_ld_confirm_btn", activity));
        confirmButton.setOnClickListener(this);
        findViewById(ResourcesUtils.getID("rs_ld_cancel_btn", activity)).setOnClickListener(this);
    }

    /**
     * Title and text from the init data's logout config; the built-in ones where it has none.
     */
    public void setLogout(ApiLogout logout) {
        // A null config counts as having neither text, so both built-in strings are shown; an
        // empty title or content is handled the same way, one field at a time.
        String title = logout == null ? null : logout.getTitle();
        String content = logout == null ? null : logout.getContent();
        titleText.setText(TextUtils.isEmpty(title) ? ResourcesUtils.getString("rastar_sdk_logout_title", getContext()) : title);
        contentText.setText(TextUtils.isEmpty(content) ? ResourcesUtils.getString("rastar_sdk_logout_content", getContext()) : content);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog first; only the confirm button then starts the exit.
        dismiss();
        if (v == confirmButton) {
            CoreSdkManager.getInstance().userExit();
        }
    }
}
