/*
 * Both values come from Locale.getDefault() at call time, so a Locale.setDefault elsewhere in the
 * process changes them.
 */
package me.dt.util.system.locale;

import java.util.Locale;

public final class LanguageUtil {

    /** The device language code, e.g. "en". */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The device region code, e.g. "US". */
    public static String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }
}
