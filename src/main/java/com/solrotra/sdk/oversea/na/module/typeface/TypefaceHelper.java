/*
 * Gives every sign-in label the same system medium sans-serif Typeface, created on the first call
 * and kept in a static field for the life of the process.
 */
package com.solrotra.sdk.oversea.na.module.typeface;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typeface of the sign-in platform labels (Google, Facebook, Email).
 */
public class TypefaceHelper {

    private static Typeface typeface;

    /**
     * Roboto medium, the face of sign-in buttons; built once and shared by every label.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return typeface;
    }
}
