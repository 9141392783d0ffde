/*
 * Checks e-mail text against the platform EMAIL_ADDRESS pattern after trimming, and turns free
 * text into a file name; null gives false or "".
 */
package me.vd.lib.vdutils.utils;

import android.util.Patterns;

public final class UrlUtils {

    public static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The text as a file name: characters that file systems refuse become "_", surrounding
     * blanks go.
     */
    public static String generateValidFileName(String name) {
        if (name == null) {
            return "";
        }
        // Backslash, slash, colon, star, question mark, quote, angle brackets, bar, CR, LF and tab
        // each become one underscore, so "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }
}
