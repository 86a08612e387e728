/*
 * Thin wrapper over one private SharedPreferences file: each put opens its own editor and applies
 * it. apply updates memory at once and writes to disk in the background, so a following get sees
 * the value even before it is saved.
 */
package com.solrotra.sdk.oversea.na.framework.model.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file of the SDK.
 */
public class SPHelper {

    private final SharedPreferences sp;

    public SPHelper(Context context, String name) {
        // Using the application context keeps an activity from being held alive by this helper.
        this.sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
}
