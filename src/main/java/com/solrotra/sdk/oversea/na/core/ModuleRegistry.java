/*
 * Resolves a channel and kind to a module object lazily. CoreSdkManager finds the ChannelCore
 * entry, then its class name is looked up in a shared cache and created by reflection on first
 * use. The lock makes concurrent first calls create a class only once. A failed creation is not
 * cached, so it is tried again on the next request.
 */
package com.solrotra.sdk.oversea.na.core;

import com.solrotra.sdk.library.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the module that the channel configs name for a channel and a kind (e.g. "GOOGLE", "PAY").
 * Each module class is created once, through its static getInstance() when it has one (package
 * private too), else through its no-arg constructor, and kept.
 */
public final class ModuleRegistry {

    /**
     * Class name to its instance, so one class named under two kinds is one module.
     */
    private static final Map<String, Object> modules = new HashMap<>();

    private ModuleRegistry() {
    }

    /**
     * Returns null when no channel config names a module for the pair, or its class can't be
     * created.
     */
    public static Object getModule(String channel, String kind) {
        // The config lookup runs outside the lock; only the cache is guarded.
        ChannelCore core = CoreSdkManager.getInstance().getCore(channel, kind);
        if (core == null) {
            return null;
        }
        String className = core.getClassName();
        synchronized (modules) {
            Object module = modules.get(className);
            if (module == null) {
                module = createModule(className);
                if (module != null) {
                    modules.put(className, module);
                }
            }
            return module;
        }
    }

    private static Object createModule(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            Method getInstance = null;
            try {
                // A missing getInstance is not an error; it sends creation down the constructor
                // path.
                getInstance = clazz.getDeclaredMethod("getInstance");
            } catch (NoSuchMethodException ignore) {
            }
            // A non-static getInstance is ignored in favour of the constructor. setAccessible lets
            // a private or package-private one be called.
            if (getInstance != null && Modifier.isStatic(getInstance.getModifiers())) {
                getInstance.setAccessible(true);
                return getInstance.invoke(null);
            }
            // Needs a no-arg constructor of any visibility; without one, NoSuchMethodException is
            // thrown and caught below.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            LogUtils.e(CoreSdkManager.LOG_TAG, String.format("Create module '%s' error: %s", className, e.toString()));
            return null;
        }
    }
}
