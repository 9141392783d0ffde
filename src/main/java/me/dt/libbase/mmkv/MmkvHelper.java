/*
 * Exposes one process-wide instance over the SharedPreferences file mmkv_default. init(Context) or
 * setup(Context) must run before any get or put, or those throw IllegalStateException. Getters
 * read the raw stored object and fall back to a default when it has another type. put picks the
 * typed editor call from the value's runtime class.
 */
package me.dt.libbase.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key-value store with MMKV's interface. MMKV's native library does not load in every
 * host, so the values live in one SharedPreferences file; they survive restarts the same way.
 */
public final class MmkvHelper {
    private static final String FILE_NAME = "mmkv_default";
    private static final MmkvHelper INSTANCE = new MmkvHelper();

    /**
     * Volatile so that the store opened by init on one thread is seen by reads on other threads.
     */
    private volatile SharedPreferences prefs;

    private MmkvHelper() {
    }

    public static MmkvHelper getInstance() {
        return INSTANCE;
    }

    /**
     * MMKV's context-free start. The store itself opens in init(Context) / setup(Context).
     */
    public static void init() {
    }

    public static void init(Context context) {
        // The application context keeps the store from holding on to an activity, and calling init
        // again just reopens the same file.
        INSTANCE.prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setup(Context context) {
        init(context);
    }

    /** The default store itself, for MMKV-style getString / putString. */
    public static MmkvHelper kv() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        SharedPreferences p = prefs;
        if (p == null) {
            throw new IllegalStateException("MmkvHelper.init(Context) must be called first");
        }
        return p;
    }

    private Object value(String key) {
        return prefs().getAll().get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = value(key);
        // A stored value of another type, for example the string "true", yields the default rather
        // than an error.
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    /** 0 when unset. */
    public int getInt(String key) {
        Object v = value(key);
        // Any stored Number counts, so a value put as a Long comes back truncated: 5000000000
        // gives 705032704.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** 0 when unset. */
    public long getLong(String key) {
        Object v = value(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public String getString(String key, String defaultValue) {
        Object v = value(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /**
     * Stores an Integer, Long, Boolean, Float or String (others as their text); null removes
     * the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A Double 1.5, for example, is stored as the string "1.5" and later reads back only
            // through getString.
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory values at once and writes the file in the background.
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
