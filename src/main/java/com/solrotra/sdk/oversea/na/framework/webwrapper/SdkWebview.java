/*
 * A WebView subclass that turns on JavaScript in its constructor and lets callers switch its layer
 * type between hardware and software rendering.
 */
package com.solrotra.sdk.oversea.na.framework.webwrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The SDK's WebView: JavaScript on, so pages can reach the SDK's bridge objects.
 */
public class SdkWebview extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public SdkWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Draws on a hardware layer, or in software when false.
     */
    public void setEnableHardwareAccelerated(boolean enable) {
        // A null Paint gives default layer drawing. The layer type applies to this view only, not
        // to the whole window.
        setLayerType(enable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
