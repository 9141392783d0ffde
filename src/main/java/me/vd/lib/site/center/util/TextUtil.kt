/*
 * Treats null, empty and whitespace-only text alike, so "  " gives true.
 */
package me.vd.lib.site.center.util

object TextUtil {
    fun isNull(text: String?): Boolean = text == null || text.trim().isEmpty()
}
