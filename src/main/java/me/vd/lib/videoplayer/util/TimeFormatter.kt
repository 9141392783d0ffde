/*
 * Turns a millisecond count into a clock text and bounds numbers to a range; every function is
 * pure and keeps no state.
 */
package me.vd.lib.videoplayer.util

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Time texts of the player ("mm:ss", "hh:mm:ss" from one hour) and the clamps its controllers use.
 */
object TimeFormatter {

    /**
     * Example: 3,725,000 ms is 3725 s, so 1 h, 2 min and 5 s give "01:02:05"; 59,999 ms truncates
     * to 59 s and gives "00:59". Locale.ENGLISH keeps the digits ASCII on any device.
     */
    fun format(millis: Long): String {
        if (millis <= 0) return "00:00"
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
        val hour = seconds / 3600
        val minute = seconds % 3600 / 60
        val second = seconds % 60
        return if (hour > 0) String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second)
        else String.format(Locale.ENGLISH, "%02d:%02d", minute, second)
    }

    /**
     * The max is tested first, so if max is below min the result is max.
     */
    fun clamp(value: Float, max: Float, min: Float): Float = if (value > max) max else if (value < min) min else value

    fun clamp(value: Long, max: Long, min: Long): Long = if (value > max) max else if (value < min) min else value

    /** A position between 0 and max. */
    fun clampPosition(duration: Long, max: Long): Long = clamp(duration, max, 0L)
}
