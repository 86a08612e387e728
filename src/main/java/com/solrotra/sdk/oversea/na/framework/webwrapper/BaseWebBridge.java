/*
 * Lets a loaded page close the activity that hosts it, through one method exposed to JavaScript.
 */
package com.solrotra.sdk.oversea.na.framework.webwrapper;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Object a page's scripts call (added with addJavascriptInterface). Calls arrive on a WebView
 * thread, so the work is posted to the UI thread.
 */
public class BaseWebBridge {

    private final Activity activity;
    private final WebView webView;

    public BaseWebBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The page asks to be closed: stops it and closes the activity that shows it.
     */
    @JavascriptInterface
    public void enClose() {
        // Methods marked @JavascriptInterface run on a WebView background thread, while WebView
        // and Activity calls belong on the UI thread, so both steps are posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                activity.finish();
            }
        });
    }
}
