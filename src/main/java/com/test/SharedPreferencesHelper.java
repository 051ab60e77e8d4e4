/*
 * Wraps one named, private SharedPreferences file. put picks the typed editor setter from the
 * value's runtime class and saves with apply; getSharedPreference reads back whatever type was
 * stored, through getAll.
 */
package com.test;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地持久存储帮助器: reads and writes the context's shared preferences of the given name.
 */
public class SharedPreferencesHelper {

    private SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The value stored under key, or defaultObject when none is stored.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        // getAll holds every stored entry whatever its type, so the caller need not say which
        // getter to use; a key never stored yields defaultObject.
        Object value = sharedPreferences.getAll().get(key);
        return value == null ? defaultObject : value;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Every value that is not an Integer, Boolean, Float or Long is cast to String here: a
            // String or null is stored as a string, and any other class throws ClassCastException.
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following getSharedPreference already sees the value.
        editor.apply();
    }
}
