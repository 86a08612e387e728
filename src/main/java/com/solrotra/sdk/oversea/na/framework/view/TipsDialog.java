/*
 * Builds and shows a one-button message dialog from the "rastar_sdk_tips_dialog" layout, finding
 * its views by name through ResourcesUtils. The constructor is private, so the static
 * showTipsDialog is the only entry point.
 */
package com.solrotra.sdk.oversea.na.framework.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * A prompt with a title, a message and one confirm button. It closes only through the button,
 * which then calls the listener.
 */
public class TipsDialog extends Dialog {

    private TipsDialog(Activity activity) {
        super(activity);
    }

    public static void showTipsDialog(Activity activity, String title, String message, final DialogInterface.OnClickListener listener) {
        final TipsDialog dialog = new TipsDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourcesUtils.getLayoutID("rastar_sdk_tips_dialog", activity));
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(ResourcesUtils.getID("rs_tips_title_tv", activity))).setText(title);
        ((TextView) dialog.findViewById(ResourcesUtils.getID("rs_tips_message_tv", activity))).setText(message);
        dialog.findViewById(ResourcesUtils.getID("rs_tips_confirm_btn", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so a listener that opens
                // another dialog does not stack it on this one. The listener receives
                // BUTTON_POSITIVE as its "which" value, and a null listener just closes the
                // dialog.
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        dialog.show();
    }
}
