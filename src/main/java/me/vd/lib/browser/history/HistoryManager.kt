/*
 * Records and reads per-user browsing history through WebBrowserRepository and formats history
 * timestamps into date-header labels. saveHistory filters URLs with checkUrl, replaces a blank
 * title with the URL, and writes on an IO coroutine stamped with the current time. getHistories
 * reads entries newer than seven days on the caller's thread. formatTime labels a timestamp as
 * today or yesterday by comparing day-of-year within the same year, and otherwise returns only the
 * formatted date.
 */
package me.vd.lib.browser.history

import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository

class HistoryManager {

    /**
     * Filtered URLs return before any coroutine starts; the save itself gives the caller no
     * completion signal.
     */
    fun saveHistory(currentUserId: Long, url: String, title: String) {
        if (!checkUrl(url)) return
        GlobalScope.launch(Dispatchers.IO) {
            WebBrowserRepository.instance
                .saveHistory(currentUserId,
                    url,
                    getHistoryTitle(url, title),
                    System.currentTimeMillis())
        }

    }

    fun getHistories(currentUserId: Long): List<History> {
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the cutoff is now minus 604,800,000.
        val sevenDayDuration: Long = 7L * 24 * 60 * 60 * 1_000;
        return WebBrowserRepository.instance
            .getHistories(currentUserId,
                time = System.currentTimeMillis() - sevenDayDuration)
    }

    companion object {

        // Full month name, day and year
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("MMMM dd, yyyy",
            BrowserManager.instance.locale)

        fun getHistoryTitle(url: String, title: String): String {
            return if (title.isBlank()) url else title
        }

        fun checkUrl(url: String): Boolean {
            return !url.startsWith("file") && url != "about:blank"
        }

        fun formatTime(timeValue: Long): String {
            val nowCal = Calendar.getInstance()
            val oldCal = Calendar.getInstance()
            nowCal.timeInMillis = System.currentTimeMillis()
            oldCal.timeInMillis = timeValue
            // A year difference forces Int.MAX_VALUE into the else branch, so an entry from 31
            // December seen on 1 January gets a plain date, not "yesterday"; day 45 against day 44
            // in one year gives 1.
            val days = if (nowCal[Calendar.YEAR] != oldCal[Calendar.YEAR]) {
                Int.MAX_VALUE
            } else {
                nowCal[Calendar.DAY_OF_YEAR] - oldCal[Calendar.DAY_OF_YEAR]
            }
            return when (days) {
                0 -> {
                    // BrowserManager's context must already be set, or the !! throws.
                    return "${BrowserManager.instance.context!!.getString(R.string.today)} - ${
                        dateFormat.format(timeValue)
                    }"
                }
                1 -> {
                    return "${BrowserManager.instance.context!!.getString(R.string.yesterday)} - ${
                        dateFormat.format(timeValue)
                    }"
                }
                else -> {
                    dateFormat.format(timeValue)
                }
            }
        }

        /**
         * Synchronized lazy creation gives one shared HistoryManager, built on first access.
         */
        val instance: HistoryManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { HistoryManager() }
    }
}
