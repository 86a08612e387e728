/*
 * Shows an SDK error in an AlertDialog, but only while CoreSdkManager reports debug mode;
 * otherwise the call returns at once.
 */
package com.solrotra.sdk.oversea.na.framework.view.debug;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;

/**
 * Shows an SDK error to the game's developer. Only in debug mode (Debug_Switch of the SDK
 * config); players never see it.
 */
public class DebugDialog {

    /**
     * @param type    the error kind, e.g. "error_init", "error_login", "error_pay" (the title)
     * @param message the error text
     */
    public static void showDebugDialog(final Activity activity, final String type, final String message) {
        if (!CoreSdkManager.getInstance().isDebugMode()) {
            return;
        }
        // Callers report from network callbacks, so the dialog is built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has a null listener, so it only dismisses the dialog and nothing
                // is reported back to the caller. The activity must still be alive when the posted
                // runnable runs.
                new AlertDialog.Builder(activity)
                        .setTitle(type)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
