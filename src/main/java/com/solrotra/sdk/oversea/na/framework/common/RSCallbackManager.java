/*
 * Routes activity results for the whole process. getInstance lazily creates the single
 * RSCallbackManagerImpl. Callers register a callback under a request code, forward every result to
 * onActivityResult, and unregister when done. The double-checked lock on a volatile field makes
 * concurrent first calls build only one instance, and every thread sees it fully constructed.
 */
package com.solrotra.sdk.oversea.na.framework.common;

import android.content.Intent;

/**
 * Hands activity results to the callback registered for their request code.
 */
public abstract class RSCallbackManager {

    private static volatile RSCallbackManager instance;

    public static RSCallbackManager getInstance() {
        if (instance == null) {
            synchronized (RSCallbackManager.class) {
                if (instance == null) {
                    instance = new RSCallbackManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the callback of a request code; a later registration replaces it.
     */
    public abstract void registerCallbackImpl(int requestCode, RSCallbackManagerImpl.Callback callback);

    /**
     * Removes the callback of a request code if it is still the registered one.
     */
    public abstract void unregisterCallbackImpl(int requestCode, RSCallbackManagerImpl.Callback callback);

    /**
     * @return true when a registered callback consumed the result
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
