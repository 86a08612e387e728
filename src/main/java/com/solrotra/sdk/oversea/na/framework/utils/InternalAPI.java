/*
 * Forwards calls from outside the core packages to the CoreSdkManager and TrackManager singletons
 * and to DebugDialog, so those callers need no direct reference to them. Each method is a single
 * delegation, except queryOrderStatus, which walks the registered PAY modules.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.app.Activity;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.framework.view.debug.DebugDialog;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.pay.RSPurchaseHolder;
import com.solrotra.sdk.oversea.na.track.TrackManager;

/**
 * What channel modules (outside the core packages) use of the SDK core.
 */
public final class InternalAPI {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private InternalAPI() {
    }

    public static boolean isDebugStatus() {
        return CoreSdkManager.getInstance().isDebugMode();
    }

    public static void showFlowBall() {
        CoreSdkManager.getInstance().showFloatWindow();
    }

    public static void trackingErrorLog2RS(String type, String msg) {
        TrackManager.getInstance().trackError(type, msg);
    }

    public static void runOnUIThread(Runnable runnable) {
        CoreSdkManager.getInstance().runOnMainThread(runnable);
    }

    public static AccountInfo getCurrentAccountInfo() {
        return CoreSdkManager.getInstance().getCurrentAccountInfo();
    }

    /**
     * Refreshes the order status after a pay flow: every PAY module that holds store purchases
     * reads them again from its store, so a purchase still owned is queued and delivered.
     */
    public static void queryOrderStatus() {
        // The map from getCoresByInnerKey("PAY") is used only for its keys, the channel names.
        // Each name is looked up in ModuleRegistry, and only modules implementing RSPurchaseHolder
        // are asked to re-query; other modules are skipped silently.
        for (String channel : CoreSdkManager.getInstance().getCoresByInnerKey("PAY").keySet()) {
            Object module = ModuleRegistry.getModule(channel, "PAY");
            if (module instanceof RSPurchaseHolder) {
                ((RSPurchaseHolder<?>) module).queryInventoryAsync();
            }
        }
    }

    public static void showDebugDialog(Activity activity, String type, String msg) {
        DebugDialog.showDebugDialog(activity, type, msg);
    }
}
