/*
 * Forwards every broadcast it receives to one listener fixed at construction, without reading the
 * intent; which broadcasts arrive depends on the filter it is registered with.
 */
package com.solrotra.sdk.oversea.google.pay.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast (purchases made outside the game) and tells
 * its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface BroadcastListener {
        void receivedBroadcast();
    }

    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver do nothing.
        if (null != listener) {
            listener.receivedBroadcast();
        }
    }
}
