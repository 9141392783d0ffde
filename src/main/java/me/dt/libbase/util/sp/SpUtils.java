/*
 * Reads and writes typed values in named SharedPreferences files. The typed editor or getter call
 * is chosen from the runtime class of the value or of the default. The forms without a file name
 * use the default file, and contains checks only that file.
 */
package me.dt.libbase.util.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by value type. Without a file name the app's shared file "vd_sp" is used.
 */
public final class SpUtils {
    private static final String DEFAULT_FILE = "vd_sp";

    public static void put(Context context, String key, Object value) {
        put(context, DEFAULT_FILE, key, value);
    }

    /**
     * Stores a String, Integer, Long, Boolean or Float (others as their text); null removes the key.
     */
    public static void put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        // null shares the String branch because a null cast to String always succeeds.
        if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Example: a Double 2.5 is stored as the string "2.5".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return get(context, DEFAULT_FILE, key, defaultValue);
    }

    /**
     * The stored value read with the type of the default; the default when the key is unset.
     */
    public static Object get(Context context, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default's type must match the stored type, since SharedPreferences throws
        // ClassCastException when, say, an Integer is stored and a String default is passed.
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Reached for a null default or a default of another type such as Double; returns the raw
        // stored object, or the default when the key is absent.
        return sp.getAll().containsKey(key) ? sp.getAll().get(key) : defaultValue;
    }

    public static boolean contains(Context context, String key) {
        // Always checks the default file, even for keys written with a file name.
        return context.getSharedPreferences(DEFAULT_FILE, Context.MODE_PRIVATE).contains(key);
    }
}
