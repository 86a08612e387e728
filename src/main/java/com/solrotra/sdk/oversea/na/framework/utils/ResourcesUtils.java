/*
 * Resolves resource ids by name at run time with Resources.getIdentifier in the context's own
 * package, so code built without an R class can reach the layouts, views, strings and other
 * resources shipped in the app. The typed getters only fix the type string; getColor and getString
 * then go on to read the value.
 */
package com.solrotra.sdk.oversea.na.framework.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource look-ups by name in the context's package (the SDK has no R class of its own).
 */
public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * @return the id of the resource of that name and type ("id", "layout", ...), 0 when none
     */
    public static int getResourcesID(String name, String type, Context context) {
        // The lookup is by name, so a misspelt name or a wrong type string gives 0 rather than a
        // build error.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getID(String name, Context context) {
        return getResourcesID(name, "id", context);
    }

    public static int getLayoutID(String name, Context context) {
        return getResourcesID(name, "layout", context);
    }

    public static int getStringID(String name, Context context) {
        return getResourcesID(name, "string", context);
    }

    public static int getDrawableID(String name, Context context) {
        return getResourcesID(name, "drawable", context);
    }

    public static int getColorID(String name, Context context) {
        return getResourcesID(name, "color", context);
    }

    public static int getStyleID(String name, Context context) {
        return getResourcesID(name, "style", context);
    }

    public static int getAnimationID(String name, Context context) {
        return getResourcesID(name, "anim", context);
    }

    /**
     * @return the colour value (ARGB) of the colour resource
     */
    public static int getColor(String name, Context context) {
        // The name must match a colour resource. With an id of 0, the Android lookup throws
        // Resources.NotFoundException instead of returning a default.
        return ContextCompat.getColor(context, getColorID(name, context));
    }

    /**
     * @return the text of the string resource
     */
    public static String getString(String name, Context context) {
        // The same precondition as getColor applies: an unknown name gives id 0, and
        // context.getString throws.
        return context.getString(getStringID(name, context));
    }
}
