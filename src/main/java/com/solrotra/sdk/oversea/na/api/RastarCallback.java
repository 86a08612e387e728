/*
 * Single-method callback through which each SDK result, a RastarResult with code, data and
 * message, reaches its listener.
 */
package com.solrotra.sdk.oversea.na.api;

import android.support.annotation.NonNull;

/**
 * Result callback of the SDK: the game's callback and the SDK's internal callbacks.
 */
public interface RastarCallback {

    void onResult(@NonNull RastarResult result);
}
