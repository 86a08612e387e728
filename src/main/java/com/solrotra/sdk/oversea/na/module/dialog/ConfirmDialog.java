/*
 * Builds an agreement dialog from named SDK layout resources and routes both buttons to one click
 * handler. By default it shows its text content; setType switches it to a web page instead.
 * Callers construct it, may call setType, set the button listener and then show it. A button tap
 * dismisses the dialog before the listener learns which button was pressed.
 */
package com.solrotra.sdk.oversea.na.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * Agreement dialog with accept and decline buttons. Without a type it asks to accept the user
 * agreement and privacy policy; setType(1) shows the user agreement page, setType(2) the privacy
 * policy page.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private final TextView titleText;
    private final TextView contentText;
    private final WebView webView;
    private final View positiveButton;
    private final View negativeButton;

    /**
     * Receives the result of onClick as BUTTON_POSITIVE or BUTTON_NEGATIVE; it is set through
     * setOnButtonClickListener.
     */
    private DialogInterface.OnClickListener buttonClickListener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_dialog_confirm", context));
        titleText = findViewById(ResourcesUtils.getID("rs_cd_title_tv", context));
        contentText = findViewById(ResourcesUtils.getID("rs_cd_content_tv", context));
        webView = findViewById(ResourcesUtils.getID("rs_cd_web", context));
        positiveButton = findViewById(ResourcesUtils.getID("rs_cd_positive_btn", context));
        negativeButton = findViewById(ResourcesUtils.getID("rs_cd_negative_btn", context));
        // Links in the page open inside the dialog, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * Receives BUTTON_POSITIVE (accept) or BUTTON_NEGATIVE (decline); either button closes the
     * dialog. Back or a tap outside cancels it instead.
     */
    public void setOnButtonClickListener(DialogInterface.OnClickListener listener) {
        this.buttonClickListener = listener;
    }

    /**
     * 1 用户协议, 2 隐私政策: the dialog shows that page from the init data's URLs.
     */
    public void setType(int type) {
        // Any type other than 1 gives the privacy policy, so setType(2) and setType(0) both show
        // it. The title and the URL use the same test, so they always match.
        titleText.setText(ResourcesUtils.getStringID(1 == type ? "rastar_sdk_confirm_user_agreement" : "rastar_sdk_confirm_privacy_policy", getContext()));
        // Hiding the text and showing the WebView switches the dialog from its default accept
        // prompt to the page.
        contentText.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(1 == type ? ApiEndpoints.userAgreementUrl : ApiEndpoints.privacyPolicyUrl);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the listener runs with this dialog already closed, so it may
        // reopen or replace it.
        dismiss();
        // Identity with positiveButton decides the result. Only the two buttons have this
        // listener, so any other click is negativeButton and reports BUTTON_NEGATIVE.
        buttonClickListener.onClick(this, v == positiveButton ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }
}
