/*
 * Reads a private SharedPreferences file to decide whether the app intro should show; the flag
 * counts as false until something writes it.
 */
package me.vd.lib.appintro.prefs

import android.content.Context
import android.content.SharedPreferences

object AppIntroPrefs {
    private var prefsFileName = "KEY_SHOW_APP_INTRO_FILE_NAME"
    var keyShowAppIntro = "KEY_SHOW_APP_INTRO"

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
    }

    fun shouldShowIntro(context: Context): Boolean {
        return getPrefs(context).getBoolean(keyShowAppIntro, false)
    }
}
