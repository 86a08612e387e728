/*
 * Forwards page progress to a WebCallback and runs file uploads through an external picker
 * activity. onShowFileChooser keeps the page's ValueCallback in a field and starts the picker. The
 * hosting activity must forward its onActivityResult here, where the result is handed to that
 * callback and the field is cleared, so at most one callback is pending at a time.
 */
package com.solrotra.sdk.oversea.na.framework.webwrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManagerImpl;

/**
 * Reports the load progress to the {@link WebCallback} and lets pages pick a file: the picker is
 * started with the PICK_FILE request code and its result comes back through
 * {@link #onActivityResult}.
 */
public class WebChromeHandler extends WebChromeClient {

    /**
     * The request code comes from RSCallbackManagerImpl's offset scheme, so the activity result
     * can be matched to this picker.
     */
    private static final int PICK_FILE_REQUEST_CODE = RSCallbackManagerImpl.RequestCodeOffset.PICK_FILE.toRequestCode();

    private final Activity activity;
    private final WebCallback callback;
    private ValueCallback<Uri[]> filePathCallback;

    public WebChromeHandler(Activity activity, WebCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        callback.loading(newProgress);
        // loadFinish is driven by progress reaching 100, not by WebViewClient's onPageFinished.
        if (newProgress == 100) {
            callback.loadFinish(view.getUrl());
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A chooser still open is answered with nothing before the new one starts.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), PICK_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            LogUtils.e("No file picker: " + e.getMessage());
            // The callback is dropped without being invoked. Returning false tells the WebView
            // that no chooser was shown.
            this.filePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Hands the picked file(s) to the page; a cancelled pick gives it none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or that arrive with no chooser pending, are ignored.
        // This lets the activity pass every result through here.
        if (requestCode != PICK_FILE_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        // Clearing the field means each page callback is answered only once.
        filePathCallback = null;
    }
}
