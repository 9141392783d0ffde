/*
 * Drives SearchActivity under Robolectric: suggestions while typing, the history list and its
 * per-user rows, the recommended list built from the clipboard and the host's sites, and a search
 * started from the browser screen. setUp replaces the suggestion client's OkHttp client with one
 * whose interceptor sends every request to a local MockWebServer, so the tests can script the
 * answers and inspect the requests. Activities are started either the way the host starts them or
 * with the browser-origin intent. Lists are laid out by hand before rows are read.
 */
package me.vd.lib.browser.search

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.USER_ID
import me.vd.lib.browser.BrowserTestSupport.io
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.http.SuggestionHttpClient
import me.vd.lib.browser.webview.UrlChangeEvent
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.search.history.db.SearchHistoryEntry
import me.vd.lib.search.history.view.SearchHistoryView
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchActivityTest {
    private lateinit var app: Application
    private val server = MockWebServer()

    @Before
    fun setUp() {
        app = BrowserTestSupport.start()
        // Port 0 lets the system choose a free port, which is read back through server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // the suggestion site's answers come from the local server
        SuggestionHttpClient.okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * With fromWebView the intent comes from SearchActivity.getIntent with an empty query and the
     * flag true. Otherwise the host API's gotoSearch produces it. setup() takes the activity
     * through create, start and resume.
     */
    private fun start(fromWebView: Boolean = false): SearchActivity {
        val intent = if (fromWebView) SearchActivity.getIntent(app, "", true)
        else BrowserTestSupport.openFromHost { BrowserTestSupport.api().gotoSearch(it) }
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun SearchActivity.history() = findViewById<SearchHistoryView>(R.id.searchHistoryView)

    /**
     * A RecyclerView creates no child views until it is measured and laid out, so this lays it out
     * at 1000x2000 before reading child i. measure(0, 0) passes unspecified specs.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1000, 2000); return getChildAt(i) }

    @Test
    fun typingShowsSuggestionsAndASearchOpensTheBrowser() {
        // The body uses the form [query, [suggestions]], which gives exactly two suggestions.
        server.enqueue(MockResponse().setBody("""["cat",["cat videos","cat memes"]]"""))
        val activity = start()
        val input = activity.findViewById<EditText>(R.id.etInput)
        input.requestFocus()
        input.setText("cat")
        val words = activity.findViewById<RecyclerView>(R.id.rv_automatic_word)
        // Once the two rows are in, the suggestion list is visible and the history view is hidden.
        waitUntil { words.adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, words.visibility)
        assertEquals(View.GONE, activity.history().visibility)
        val request = server.takeRequest()
        // The recorded path shows the fixed parameters and the encoded query that the client sends
        // for "cat".
        assertEquals("/complete/search?output=firefox&hl=en&q=cat", request.path)

        words.row(0).performClick()
        assertEquals(WebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A tap on a suggestion opens WebviewActivity and also stores the suggestion's text in
        // USER_ID's history.
        waitUntil { io { activity.history().db!!.searchHistoryDao().getAll(USER_ID) }.any { it.content == "cat videos" } }
    }

    @Test
    fun historyShowsTheNewestTenAndDeletesOneOrAll() {
        val dao = start().history().db!!.searchHistoryDao()
        // Twelve entries with times 1 to 12. The list must show ten, newest first, so query 12 is
        // row 0 and queries 1 and 2 are left out.
        io { dao.deleteAll(USER_ID); for (i in 1..12) dao.insertHistory(SearchHistoryEntry().apply { uid = USER_ID; content = "query $i"; time = i.toLong() }) }
        val activity = start()
        val rows = activity.findViewById<RecyclerView>(R.id.flSearchHistories)
        waitUntil { rows.adapter?.itemCount == 10 }
        assertEquals("query 12", rows.row(0).findViewById<TextView>(R.id.historyName).text)

        // The bin icon switches to delete mode, which reveals the delete-all text. Each row's
        // delete button then removes that row from the list and from the database.
        activity.findViewById<View>(R.id.garbageHistoryIv).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.deleteHistoryTv).visibility)
        rows.row(0).findViewById<View>(R.id.historyDel).performClick()
        waitUntil { rows.adapter?.itemCount == 9 }
        assertTrue(io { dao.getAll(USER_ID) }.none { it.content == "query 12" })

        activity.findViewById<View>(R.id.deleteHistoryTv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.searchHistoryContainer).visibility == View.GONE }
        assertTrue(io { dao.getAll(USER_ID) }.isEmpty())
    }

    @Test
    fun eachUserKeepsTheirOwnRowForTheSameSearch() {
        val dao = start().history().db!!.searchHistoryDao()
        // The time is set to the user id only to give each row a distinct value. Both rows
        // survive, so the same content for two users does not replace one another.
        io { for (user in listOf(USER_ID, USER_ID + 1)) dao.insertHistory(SearchHistoryEntry().apply { uid = user; content = "same"; time = user }) }
        assertEquals(listOf("same"), io { dao.getAll(USER_ID) }.map { it.content })
        assertEquals(listOf("same"), io { dao.getAll(USER_ID + 1) }.map { it.content })
    }

    @Test
    fun recommendsTheCopiedLinkThenTheHostSites() {
        // Two host sites are offered. The list ends up with two rows, the copied link and then
        // "Example", so the first site is not shown.
        BrowserTestSupport.recommended = listOf(
            WebSiteModel(null, "https://www.whatsapp.com", "WhatsApp"),
            WebSiteModel("https://icons.example/a.png", "https://www.example.com", "Example"))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://copied.example.com/v/1"))
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // the list is built half a second after the screen shows
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(2, list.adapter!!.itemCount)
        // The copied link gets a fixed title string, and the clipboard text appears as its URL.
        assertEquals(app.getString(R.string.your_copied_link), list.row(0).findViewById<TextView>(R.id.tvWebsiteTitle).text)
        assertEquals("https://copied.example.com/v/1", list.row(0).findViewById<TextView>(R.id.tvWebsiteUrl).text)
        assertEquals("Example", list.row(1).findViewById<TextView>(R.id.tvWebsiteTitle).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_recommend_site).visibility)

        // A tap on a host site's row opens it in the browser.
        list.row(1).findViewById<View>(R.id.vgSearchItem).performClick()
        assertEquals(WebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSearchStartedFromTheBrowserGoesBackToIt() {
        val received = mutableListOf<String?>()
        // An anonymous object serves as an EventBus subscriber through its @Subscribe method and
        // records each search text it receives.
        val subscriber = object {
            @Subscribe
            fun on(event: UrlChangeEvent) { received += event.searchText }
        }
        EventBus.getDefault().register(subscriber)
        try {
            val activity = start(fromWebView = true)
            val input = activity.findViewById<EditText>(R.id.etInput)
            input.setText("dogs")
            // A search from a browser-started screen posts a UrlChangeEvent carrying the text and
            // finishes the activity. The check right after can pass because EventBus's default
            // mode delivers on the posting thread.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            assertEquals(listOf<String?>("dogs"), received)
            assertTrue(activity.isFinishing)
        } finally {
            // Unregistering in finally keeps a failed test from leaving the subscriber on the
            // process-wide default bus.
            EventBus.getDefault().unregister(subscriber)
        }
    }
}
