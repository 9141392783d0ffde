package me.vd.lib.search.history.util

/**
 * Time stamps for stored searches.
 */
object TimeUtil {

    /** Milliseconds since the epoch (UTC). */
    fun getUTCTimestampLong(): Long = System.currentTimeMillis()
}
