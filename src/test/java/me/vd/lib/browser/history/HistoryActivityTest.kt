/*
 * Drives the history screen with three saved visits: now, one day ago and eight days ago. Only the
 * first two are listed, under day headers. The tests click a row, delete one row and then clear
 * everything, and each time check the adapter and then the repository. The list fills
 * asynchronously and is laid out by hand before rows are read.
 */
package me.vd.lib.browser.history

import android.app.Application
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.USER_ID
import me.vd.lib.browser.BrowserTestSupport.io
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.webview.WebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryActivityTest {
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    private fun start(): HistoryActivity {
        val app = BrowserTestSupport.start()
        val now = System.currentTimeMillis()
        io {
            val repo = WebBrowserRepository.instance
            repo.deleteAllHistory(USER_ID)
            // Eight days back lies outside the seven days the screen lists, so three saved visits
            // give two rows.
            repo.saveHistory(USER_ID, "https://old.example.com/", "Old", now - 8 * day)
            repo.saveHistory(USER_ID, "https://yesterday.example.com/", "Yesterday page", now - day)
            repo.saveHistory(USER_ID, "https://today.example.com/", "Today page", now)
        }
        val intent = BrowserTestSupport.openFromHost { BrowserTestSupport.api().gotoHistory(it) }
        return Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
    }

    private fun HistoryActivity.list() = findViewById<RecyclerView>(R.id.rv_history)

    @Test
    fun listsTheLastSevenDaysUnderDayHeadersAndOpensOne() {
        val activity = start()
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        // Children exist only after measure and layout.
        activity.list().measure(0, 0); activity.list().layout(0, 0, 1000, 2000)
        val first = activity.list().getChildAt(0)
        assertTrue(first.findViewById<TextView>(R.id.tv_time).text.startsWith("Today - "))
        assertEquals("Today page", first.findViewById<TextView>(R.id.tv_title).text)
        assertTrue(activity.list().getChildAt(1).findViewById<TextView>(R.id.tv_time).text.startsWith("Yesterday - "))

        first.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deletesOneThenClearsAll() {
        val activity = start()
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        activity.list().measure(0, 0); activity.list().layout(0, 0, 1000, 2000)
        // Row 0 is today's visit.
        activity.list().getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        waitUntil { activity.list().adapter!!.itemCount == 1 }
        // The eight-day-old visit is still returned here, so the seven-day cut is made by the
        // screen and not by this query.
        assertEquals(listOf("https://yesterday.example.com/", "https://old.example.com/"),
            io { WebBrowserRepository.instance.getHistories(USER_ID, 0) }.map { it.url })

        activity.findViewById<TextView>(R.id.tv_clear_history).performClick()
        // Clearing shows the empty-state view; it is polled because the clear finishes
        // asynchronously.
        waitUntil { activity.findViewById<LinearLayout>(R.id.ll_no_data).visibility == View.VISIBLE }
        assertEquals(0, activity.list().adapter!!.itemCount)
        assertTrue(io { WebBrowserRepository.instance.getHistories(USER_ID, 0) }.isEmpty())
    }
}
