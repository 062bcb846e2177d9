/*
 * Wraps the app's private preferences file "prefs" in typed getters and setters, and the overload
 * runs by the type of the default or value passed. Each put opens its own editor and calls
 * apply(). apply() updates the in-memory values at once and writes to disk later, so a get right
 * after a put sees the new value.
 */
package com.tallavia.SilentCamera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin get/put over the app's SharedPreferences. Each put is applied at once.
 */
public class PrefStore {
    SharedPreferences preferences;

    PrefStore(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    int get(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    boolean get(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Callers must pass a long default such as 0L to reach this overload. A plain 0 picks the int
     * getter, which throws ClassCastException on a key stored as a long.
     */
    long get(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
