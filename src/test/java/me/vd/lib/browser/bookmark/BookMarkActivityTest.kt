/*
 * Drives the bookmark list screen against the real repository. Each test clears the user's
 * bookmarks, saves its own, and opens the screen with the intent the host API starts. The list
 * fills asynchronously, so every test polls the adapter before it touches rows. The rows are laid
 * out by hand, and clicks on a row and on its popup menu are checked through the activities and
 * the database.
 */
package me.vd.lib.browser.bookmark

import android.app.Application
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.USER_ID
import me.vd.lib.browser.BrowserTestSupport.io
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.bookmark.edit.BookMarkEditActivity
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
class BookMarkActivityTest {

    /**
     * Saves "First" and then "Second", so newest-first order puts Second at row 0.
     */
    private fun start(): BookMarkActivity {
        val app = BrowserTestSupport.start()
        io {
            val repo = WebBrowserRepository.instance
            repo.getBookMarks(USER_ID).forEach { repo.deleteBookMark(it) }
            repo.saveBookMark(USER_ID, "https://first.example.com/", "", "First")
            // The short pause keeps the two saves from landing at the same moment, so their order
            // is not a tie.
            Thread.sleep(5)
            repo.saveBookMark(USER_ID, "https://second.example.com/", "", "Second")
        }
        val intent = BrowserTestSupport.openFromHost { BrowserTestSupport.api().gotoBookMark(it) }
        // setup takes the screen to resumed, which starts its loading of the list.
        return Robolectric.buildActivity(BookMarkActivity::class.java, intent).setup().get()
    }

    private fun BookMarkActivity.list() = findViewById<RecyclerView>(R.id.rv_bookmarks)

    /**
     * A RecyclerView creates child views only after measure and layout; 1000×2000 is tall enough
     * for both rows, so the child index matches the position.
     */
    private fun BookMarkActivity.row(i: Int) = list().run { measure(0, 0); layout(0, 0, 1000, 2000); getChildAt(i) }

    @Test
    fun listsNewestFirstAndOpensOne() {
        val activity = start()
        waitUntil { activity.list().adapter?.itemCount == 2 }
        assertEquals("Second", activity.row(0).findViewById<TextView>(R.id.tv_name).text)
        // Row 1 is First; opening it starts the web view and finishes the list screen.
        activity.row(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editsAndDeletesFromTheRowMenu() {
        val activity = start()
        waitUntil { activity.list().adapter?.itemCount == 2 }

        activity.row(0).findViewById<android.view.View>(R.id.iv_menu).performClick()
        // The row menu is a PopupWindow, and latestPopupWindow is the one the click just showed.
        shadowOf(activity.application).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.ll_edit).performClick()
        // The edit screen is built from the intent the list started, so it opens with the bookmark
        // that was clicked.
        val edit = Robolectric.buildActivity(BookMarkEditActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        edit.findViewById<EditText>(R.id.etName).setText("Renamed")
        edit.findViewById<TextView>(R.id.tvSave).performClick()
        // The screen finishes before the rename may be stored, so the database is then polled,
        // with each read on an IO thread.
        waitUntil { edit.isFinishing }
        waitUntil { io { WebBrowserRepository.instance.getBookMark(USER_ID, "https://second.example.com/") }?.name == "Renamed" }

        // Row 1 is now First; deleting it leaves only Second, in both the adapter and the
        // repository.
        activity.row(1).findViewById<android.view.View>(R.id.iv_menu).performClick()
        shadowOf(activity.application).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.ll_delete).performClick()
        waitUntil { activity.list().adapter?.itemCount == 1 }
        assertEquals(listOf("https://second.example.com/"), io { WebBrowserRepository.instance.getBookMarks(USER_ID) }.map { it.url })
    }

    @Test
    fun listsABookmarkWhoseUrlHasNoScheme() {
        BrowserTestSupport.start()
        io {
            val repo = WebBrowserRepository.instance
            repo.getBookMarks(USER_ID).forEach { repo.deleteBookMark(it) }
            // the edit screen keeps a url as typed, e.g. without "http://"
            repo.saveBookMark(USER_ID, "example.com/page", "", "Typed")
        }
        val intent = BrowserTestSupport.openFromHost { BrowserTestSupport.api().gotoBookMark(it) }
        val activity = Robolectric.buildActivity(BookMarkActivity::class.java, intent).setup().get()
        // One row shows that a URL without a scheme is still listed rather than dropped.
        waitUntil { activity.list().adapter?.itemCount == 1 }
        assertEquals("Typed", activity.row(0).findViewById<TextView>(R.id.tv_name).text)
    }
}
