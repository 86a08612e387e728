/*
 * Keeps a map from request code to callback and locks on the map itself, so registration and
 * dispatch may come from different threads. Request codes come from RequestCodeOffset, which spans
 * 0x7A00 to 0x7A03 and stays apart from PermissionManager's 0x5250.
 */
package com.solrotra.sdk.oversea.na.framework.common;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Request codes of the SDK's activities and the callbacks registered for them.
 */
public class RSCallbackManagerImpl extends RSCallbackManager {

    /** First request code of the SDK; fits the 16 bits a FragmentActivity allows. */
    private static final int REQUEST_CODE_BASE = 0x7A00;

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    @Override
    public void registerCallbackImpl(int requestCode, Callback callback) {
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
    }

    @Override
    public void unregisterCallbackImpl(int requestCode, Callback callback) {
        synchronized (callbacks) {
            // remove(key, value) drops the entry only if it still maps to this exact callback: if
            // A registers a code and then B does, A's unregister leaves B in place.
            callbacks.remove(requestCode, callback);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
        }
        // The callback is fetched under the lock but run outside it, so a slow callback never
        // blocks other threads; false comes back both for an unknown code and for a callback that
        // declines.
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /**
     * One request code per SDK screen started for a result.
     */
    public enum RequestCodeOffset {
        GGIabBilling,
        RSLoginDialog,
        RSFloatWindow,
        PICK_FILE;

        public int toRequestCode() {
            // Codes follow declaration order, so RSLoginDialog is 0x7A00 + 1 = 0x7A01; inserting
            // or reordering constants shifts every later code.
            return REQUEST_CODE_BASE + ordinal();
        }
    }

    public interface Callback {
        /**
         * @return true when the result was handled
         */
        boolean onActivityResult(int resultCode, Intent data);
    }
}
