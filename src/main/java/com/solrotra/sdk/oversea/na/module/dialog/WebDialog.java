/*
 * Wraps a WebView in a title-less dialog built from a named layout resource. The caller constructs
 * it, calls loadUrl and shows it; the close button only dismisses.
 */
package com.solrotra.sdk.oversea.na.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;

/**
 * Shows a web page (user agreement, privacy policy) in a dialog with a close button.
 */
public class WebDialog extends Dialog {

    private final WebView webView;

    public WebDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.getLayoutID("rastar_sdk_dialog_web", context));
        webView = findViewById(ResourcesUtils.getID("rs_wd_web", context));
        // Links in the page open inside the dialog, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(ResourcesUtils.getID("rs_wd_close_btn", context)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The WebView exists from construction, so this may be called before or after show.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
