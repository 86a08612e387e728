/*
 * Keeps http and https navigation inside the WebView and hands every other scheme to an external
 * app through an ACTION_VIEW intent.
 */
package com.solrotra.sdk.oversea.na.framework.webwrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotra.sdk.library.utils.LogUtils;

/**
 * Loads http(s) links in the web view; other links (mailto:, market:, tel:, ...) open in the
 * app that handles them.
 */
public class WebViewClientImpl extends WebViewClient {

    private final Activity activity;

    public WebViewClientImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Returning false lets the WebView load the url itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            LogUtils.e("No app for link: " + uri);
        }
        // true is returned even when no app handled the link, so the WebView never tries to load a
        // non-http url.
        return true;
    }
}
