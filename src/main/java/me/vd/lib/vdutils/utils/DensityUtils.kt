/*
 * Converts dp to px, rounding to nearest: at density 2.75, 10 dp gives 27.5 + 0.5, which truncates
 * to 28. A null context uses density 1.
 */
package me.vd.lib.vdutils.utils

import android.content.Context

object DensityUtils {
    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (dp * density + 0.5f).toInt()
    }

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int = dip2px(context, dp)
}
