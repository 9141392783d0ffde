/*
 * Picks the typed SharedPreferences getter from the runtime type of the default value, and any
 * other type is read as a string.
 */
package me.vd.lib.site.center.util

import android.content.Context
import android.preference.PreferenceManager

/**
 * Reads a value from the app's default SharedPreferences; the default value's type decides how the
 * value is read.
 */
object PreferenceStore {
    fun get(context: Context, key: String, defaultValue: Any): Any {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Example: a default of 5 reads getInt. A Double default of 1.5 falls to the string branch
        // and comes back as the String "1.5" when the key is missing, not as a Double.
        return when (defaultValue) {
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            else -> prefs.getString(key, defaultValue.toString()) ?: defaultValue
        }
    }
}
