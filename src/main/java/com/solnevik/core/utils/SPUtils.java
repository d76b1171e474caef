/*
 * Keeps the SDK's string and float values in one private preferences file. The file is fetched
 * again from the current application on every read and write, so no Context is held, and any code
 * can call it once the app is running.
 */
package com.solnevik.core.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, in the application's shared preferences. Callers pass no Context: the
 * running application is looked up on each use.
 */
public class SPUtils {
    private static final String NAME = "solnevik_sdk";
    private static final SPUtils instance = new SPUtils();

    public static SPUtils getInstance() {
        return instance;
    }

    static Application application() {
        try {
            // ActivityThread.currentApplication is a framework method outside the public API, so
            // it is reached by reflection; it yields the process's Application.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Failing to reach that method becomes an unchecked error, so every getter and put
            // throws rather than returning a default.
            throw new IllegalStateException("no application", e);
        }
    }

    private SharedPreferences preferences() {
        return application().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as "", and a missing float reads as 0, so an absent value looks the
        // same as an empty or zero one.
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public float getFloat(String key) {
        return preferences().getFloat(key, 0f);
    }

    public void put(String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after the put sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public void put(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }
}
