/*
 * Exercises WebviewActivity the way the host opens it: text goes to gotoWebView, and the activity
 * is built from the intent that call starts. The tests cover how typed text becomes a URL or a
 * search, what the URL bar's buttons do, and that finished pages and bookmarks reach
 * WebBrowserRepository. They also check that menu, download and back actions reach the host
 * callbacks recorded in BrowserTestSupport.calls. Repository reads go through io and are polled
 * with waitUntil because saving happens asynchronously. Each test tears its activity down through
 * the controller.
 */
package me.vd.lib.browser.webview

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.USER_ID
import me.vd.lib.browser.BrowserTestSupport.io
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.bookmark.BookMarkActivity
import me.vd.lib.browser.model.repository.WebBrowserRepository
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebviewActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Kept for gotoWebView and for reading the intents and popups started from the
        // application.
        app = BrowserTestSupport.start()
    }

    private fun open(text: String): Pair<org.robolectric.android.controller.ActivityController<WebviewActivity>, WebviewActivity> {
        // gotoWebView only starts an intent. Building the activity from that intent gives it the
        // same extras the host would send.
        BrowserTestSupport.api().gotoWebView(app, text)
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup()
        return controller to controller.get()
    }

    @Test
    fun opensUrlAndSavesThePageToHistory() {
        val (controller, activity) = open("example.com/page")
        val web = shadowOf(activity.webView)
        assertEquals("http://example.com/page", web.lastLoadedUrl)
        assertEquals("http://example.com/page", activity.findViewById<EditText>(R.id.etInputWebsite).text.toString())

        // the page engine reports the loaded page
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        // blank and local pages are not kept
        web.webViewClient.onPageFinished(activity.webView, "about:blank")
        // Neither about:blank nor file: pages are expected in the history.
        web.webViewClient.onPageFinished(activity.webView, "file:///android_asset/x.html")
        // History is saved asynchronously, so the test polls page 0 of the user's histories until
        // the page shows up.
        waitUntil { io { WebBrowserRepository.instance.getHistories(USER_ID, 0) }.any { it.url == "http://example.com/page" } }
        assertTrue(io { WebBrowserRepository.instance.getHistories(USER_ID, 0) }.none { it.url == "about:blank" || it.url.startsWith("file") })
        controller.pause().stop().destroy()
    }

    @Test
    fun urlBarSearchesTextRefreshesAndClears() {
        // Text with a space is treated as a search, and the space stays unencoded in the loaded
        // address.
        val (controller, activity) = open("funny cats")
        val web = shadowOf(activity.webView)
        assertEquals("https://google.com/search?q=funny cats", web.lastLoadedUrl)

        val bar = activity.findViewById<EditText>(R.id.etInputWebsite)
        val close = activity.findViewById<ImageView>(R.id.ivClose)
        val refresh = activity.findViewById<ImageView>(R.id.ivRefresh)
        // While the bar has focus, the refresh icon is hidden and the clear icon is shown.
        bar.requestFocus()
        assertEquals(View.GONE, refresh.visibility)
        assertEquals(View.VISIBLE, close.visibility)
        // Clearing empties the bar and hides the clear icon again.
        close.performClick()
        assertEquals("", bar.text.toString())
        assertEquals(View.GONE, close.visibility)

        bar.setText("news.example.org")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("http://news.example.org", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, refresh.visibility)

        refresh.performClick()
        // reloadInvocations counts reload calls, so exactly one is expected.
        assertEquals(1, web.reloadInvocations)

        activity.findViewById<ImageView>(R.id.ivSearch).performClick()
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(me.vd.lib.browser.search.SearchActivity::class.java.name, search.component!!.className)
        // The extra marks the search as started from this screen; its result comes back through
        // EventBus below.
        assertTrue(search.getBooleanExtra("SearchActivity.extra_from_webview", false))
        // a search made in SearchActivity comes back as an event
        EventBus.getDefault().post(UrlChangeEvent("example.net"))
        // The load is checked right after post, so the event has to be handled on the posting
        // thread.
        assertEquals("http://example.net", web.lastLoadedUrl)
        controller.pause().stop().destroy()
    }

    @Test
    fun searchTextKeepsAmpersandHashAndPlusInTheQuery() {
        val (controller, activity) = open("c# & c++")
        // #, & and + are percent-encoded so they stay inside q, while the spaces are kept as they
        // are: "c# & c++" becomes c%23 %26 c%2B%2B.
        assertEquals("https://google.com/search?q=c%23 %26 c%2B%2B", shadowOf(activity.webView).lastLoadedUrl)
        controller.pause().stop().destroy()
    }

    @Test
    fun menuDownloadButtonAndBackReachTheHostCallbacks() {
        val (controller, activity) = open("https://page.example.com/")
        // The menu is opened again before each item, and each time the newest popup is used.
        activity.findViewById<ImageView>(R.id.ivMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.vgWebviewGoHome).performClick()
        activity.findViewById<ImageView>(R.id.ivMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.vgWebviewDownload).performClick()
        activity.findViewById<ImageView>(R.id.ivMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.vgWebviewHistory).performClick()
        // History starts HistoryActivity and adds nothing to calls.
        assertEquals(me.vd.lib.browser.history.HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // no video found in the page yet
        activity.findViewById<ImageView>(R.id.ivDownLoad2).performClick()
        // the page has history: back goes back in the page first
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        // The expected order is home, download, the empty download button reporting the page
        // address, and then back once the page has no history left.
        assertEquals(listOf("home", "download", "noVideo:https://page.example.com/", "back"), BrowserTestSupport.calls)
        // Back without page history also finishes the activity.
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun savesTheBookmarkAndStopsAtTheLimit() {
        val (controller, activity) = open("https://saved.example.com/")
        // Saves the current page address; the write is asynchronous, so the test polls for it.
        activity.saveBookMark()
        waitUntil { io { WebBrowserRepository.instance.getBookMarks(USER_ID) }.any { it.url == "https://saved.example.com/" } }

        // 200 bookmarks: the limit dialog offers the bookmark list
        io {
            // Fills up to exactly 200 bookmarks, counting the one saved above.
            for (i in WebBrowserRepository.instance.getBookMarks(USER_ID).size until 200) {
                WebBrowserRepository.instance.saveBookMark(USER_ID, "https://b$i.example.com/", "", "b$i")
            }
        }
        // At 200, saving another bookmark shows an AlertDialog instead. Its positive button opens
        // BookMarkActivity, and the new address is not stored.
        activity.loadUrl("https://one-more.example.com/")
        activity.saveBookMark()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(BookMarkActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(io { WebBrowserRepository.instance.getBookMarks(USER_ID) }.none { it.url == "https://one-more.example.com/" })
        // Removes every bookmark of USER_ID, so the 200 entries do not remain in the repository.
        io {
            WebBrowserRepository.instance.getBookMarks(USER_ID).forEach { WebBrowserRepository.instance.deleteBookMark(it) }
        }
        controller.pause().stop().destroy()
    }
}
