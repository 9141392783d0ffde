/*
 * Each test opens WebviewActivity through the host API. It then feeds the activity what a page
 * would do, by calling the WebView helper and the registered JavaScript interfaces directly, and
 * waits on the download button, the dialogs and the download task table. A single dispatcher
 * serves every request: every .mp4 path gets the same 50,000-byte body, the config path lists
 * three progressive formats, the watch path returns gzip-compressed HTML holding two source links,
 * and anything else gets 404. All recorded requests and new-download callbacks are collected so
 * tests can check headers and counts.
 */
package me.vd.lib.browser.webview

import android.app.Application
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.VideoTestSupport
import me.vd.lib.browser.VideoTestSupport.at
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.model.video.MultiVideoInfo
import me.vd.lib.browser.videoparse.jsbridge.CommonJsBridge
import me.vd.lib.browser.videoparse.jsbridge.FacebookJsBridge
import me.vd.lib.browser.videoparse.jsbridge.TikTokJsBridge
import me.vd.lib.browser.widget.dialog.DownloadFormatDialog
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.browser.widget.dialog.VideoDetailDialog
import me.vd.lib.download.db.TaskRepository
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream

/**
 * The browser screen finds videos in the page it shows and downloads them: resources the page
 * loads, the injected scripts' bridges, the Vimeo and Facebook parsers, and the three download
 * dialogs, into the download engine. The sites are a MockWebServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebviewVideoTest {
    private lateinit var app: Application
    private lateinit var server: MockWebServer
    /**
     * Filled on the server's thread and read on the test thread, hence the copy-on-write lists.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val newDownloads = CopyOnWriteArrayList<String>()
    /**
     * Bytes 0 to 255, repeating. Its size, 50,000, is what tests compare with Content-Length and
     * with the sizes shown in the dialogs.
     */
    private val video = ByteArray(50_000) { it.toByte() }

    @Before
    fun setUp() {
        app = BrowserTestSupport.start()
        server = VideoTestSupport.startServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!
                return when {
                    path.endsWith(".mp4") -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(video))
                    // Two of the three entries are 720p at 30 fps, so the dialog's removal of the
                    // duplicate shows as two rows.
                    path.startsWith("/video/123/config") -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                        """{"request":{"files":{"progressive":[
                          {"url":"${server.at("/v/360.mp4")}","mime":"video/mp4","fps":25,"quality":"360p"},
                          {"url":"${server.at("/v/720.mp4")}","mime":"video/mp4","fps":30,"quality":"720p"},
                          {"url":"${server.at("/v/720b.mp4")}","mime":"video/mp4","fps":30,"quality":"720p"}]}}}"""
                    )
                    // The body is compressed and labelled with Content-Encoding: gzip. Its hd_src
                    // and sd_src links are what the detail dialog is expected to list, HD first.
                    path.startsWith("/watch/?v=555") -> MockResponse().setHeader("Content-Type", "text/html")
                        .setHeader("Content-Encoding", "gzip").setBody(Buffer().write(gzip(
                            """<script>{hd_src:"${server.at("/fb/hd.mp4")}",sd_src:"${server.at("/fb/sd.mp4")}"}</script>"""
                        )))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        })
        VideoTestSupport.startEngine(app)
        // Accepts every download URL and records each new download start. The other callbacks do
        // nothing.
        BrowserTestSupport.api().setWebViewCallback(object : WebViewCallback {
            override fun onFilterDownloadUrl(context: Context, downloadUrl: String) = true
            override fun onNewDownloadStart() { newDownloads += "started" }
            override fun onClickDownloadSpeed(context: Context) {}
            override fun onClickDownloadNoVideoFound(context: Context, url: String) {}
            override fun onDownloadComplete(context: Context, pageUrl: String) {}
            override fun onWebViewBack(context: Context) {}
        })
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * GZIPOutputStream must be closed, which use does, to write its trailer before the bytes are
     * taken.
     */
    private fun gzip(text: String): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

    /**
     * gotoWebView only records an intent on the application. That intent is then built into a real
     * activity and set up through resume.
     */
    private fun open(url: String): Pair<ActivityController<WebviewActivity>, WebviewActivity> {
        BrowserTestSupport.api().gotoWebView(app, url)
        val controller = Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return controller to controller.get()
    }

    /**
     * Reads which drawable resource the download button shows, to tell the unclickable icon from
     * the active one.
     */
    private fun downloadIcon(activity: WebviewActivity): Int =
        shadowOf(activity.findViewById<ImageView>(R.id.ivDownLoad2).drawable).createdFromResId

    private fun downloadsOf(url: String) = TaskRepository.getInstance().getTasksWithSourceUrl(url)

    /** The page finished loading and the scripts were injected one second later. */
    private fun pageLoaded(activity: WebviewActivity) {
        // Reports the page as finished, runs what that posted, then advances the clock by a second
        // so delayed work such as script injection runs.
        activity.webViewHelper!!.onPageFinished(activity.webView!!, activity.pageUrl!!)
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun mp4ResourceOfThePageIsDownloadedThroughTheGuideDialogWithThePageCookie() {
        val page = server.at("/page")
        CookieManager.getInstance().setCookie(page, "sid=42")
        val (controller, activity) = open(page)
        assertEquals(R.mipmap.icon_download_unclick, downloadIcon(activity))

        // a script, then the video the page plays
        val clip = server.at("/media/clip.mp4")
        // The .js resource is ignored. Only the .mp4 becomes downloadUrl and switches the icon to
        // active.
        activity.webViewHelper!!.onLoadResource(activity.webView!!, server.at("/app.js"))
        activity.webViewHelper!!.onLoadResource(activity.webView!!, clip)
        waitUntil { activity.downloadUrl != null }
        assertEquals(clip, activity.downloadUrl)
        waitUntil { downloadIcon(activity) == R.mipmap.icon_download }

        // The count taken before the tap lets the later check confirm that exactly one download
        // was added.
        val before = BrowserDownloadHelper.getInstance().getDownloadCount()
        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        waitUntil { activity.downloadGuideDialog?.isAdded == true }
        val guide = activity.supportFragmentManager.findFragmentByTag("download_guide") as DownloadGuideDialog
        // The guide shows the size from the server's answer for the clip, 50,000 bytes.
        assertEquals(video.size.toLong(), guide.mediaSize)
        guide.requireDialog().findViewById<View>(R.id.tvDownloadStart).performClick()

        waitUntil { downloadsOf(clip).firstOrNull()?.download_status == 4 }
        assertEquals(before + 1, BrowserDownloadHelper.getInstance().getDownloadCount())
        assertEquals(listOf("started"), newDownloads)
        // The video request carries the cookie set on the page URL.
        assertTrue(requests.any { it.path == "/media/clip.mp4" && it.getHeader("Cookie") == "sid=42" })
        // the task keeps the headers of the video's answer
        assertTrue(downloadsOf(clip)[0].source_headers.contains("Content-Length: ${video.size}"))
        // Takes the activity to destroyed so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun vimeoConfigBecomesFormatDialogThatRemembersTheLastQuality() {
        val (controller, activity) = open("https://vimeo.com/123")
        // A config URL seen as a page resource sets videosInfoUrl and turns the download button
        // active.
        activity.webViewHelper!!.onLoadResource(activity.webView!!, "https://player.vimeo.com/video/123/config?s=1")
        waitUntil { activity.videosInfoUrl != null }
        waitUntil { downloadIcon(activity) == R.mipmap.icon_download }

        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        waitUntil { activity.downloadFormatDialog?.isAdded == true }
        var dialog = activity.downloadFormatDialog!!
        // the duplicate 720p is dropped; highest first, and that is the default pick
        val grid = dialog.requireDialog().findViewById<RecyclerView>(R.id.rvVideo)
        waitUntil { grid.childCount == 2 }
        assertEquals("720P", dialog.select.getQualityLabel())
        assertEquals(30, dialog.select.fps)
        // The config has no bitrate field, so the selection reports 0.
        assertEquals(0, dialog.select.averageBitrate)
        // sizes come in from header requests
        waitUntil { dialog.select.contentLength == video.size.toString() }

        // Child 1 is the second row in highest-first order, which is 360P.
        grid.getChildAt(1).performClick()
        assertEquals("360P", dialog.select.getQualityLabel())
        dialog.requireDialog().findViewById<View>(R.id.tvDownload).performClick()
        val url = server.at("/v/360.mp4")
        waitUntil { downloadsOf(url).isNotEmpty() }

        // the next video of the page offers the remembered quality first
        activity.downloadFormatDialog = null
        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        // The wait needs both the dialog to be added and its selection to be set before the
        // remembered quality is read.
        waitUntil { activity.downloadFormatDialog?.isAdded == true && activity.downloadFormatDialog!!.select != null }
        dialog = activity.downloadFormatDialog!!
        assertEquals("360P", dialog.select.getQualityLabel())
        controller.pause().stop().destroy()
    }

    @Test
    fun bridgesOfTheInjectedScriptsHandTheFoundVideoToTheDownloadButton() {
        val (controller, activity) = open(server.at("/article"))
        pageLoaded(activity)
        val web = shadowOf(activity.webView)
        // The injected call depends on the page URL: injectCommonControl for this article, and a
        // different entry call after the second load.
        assertEquals("javascript: injectCommonControl()", web.lastLoadedUrl)
        // Calling downloadVideo on the registered interface does what the page's script would do.
        val common = web.getJavascriptInterface("CommonWsBrige") as CommonJsBridge.CommonJsInterface
        val clip = server.at("/embed/movie.mp4")
        common.downloadVideo(clip, server.at("/poster.jpg"))
        waitUntil { activity.downloadUrl == clip }

        // The same activity and web view are reused, so the second page's video replaces
        // downloadUrl.
        activity.loadUrl("https://www.tiktok.com/@someone")
        pageLoaded(activity)
        assertEquals("javascript: injectTikTokControl()", web.lastLoadedUrl)
        val tiktok = web.getJavascriptInterface("TikTokWsBrige") as TikTokJsBridge.TikTokJsInterface
        val playing = server.at("/tt/playing.mp4")
        tiktok.downloadVideo(playing)
        waitUntil { activity.downloadUrl == playing }
        controller.pause().stop().destroy()
    }

    @Test
    fun facebookWatchVideoTappedInThePageOpensTheDetailDialogWithHdAndSd() {
        val (controller, activity) = open("https://www.facebook.com/watch/?v=555")
        pageLoaded(activity)
        val web = shadowOf(activity.webView)
        assertEquals("javascript: injectControl()", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("WsBrige") as FacebookJsBridge.FacebookJsInterface
        // With video id 555 the watch page is requested (its path is asserted below), and its two
        // links fill the detail dialog.
        bridge.downloadVideo("555", "Some Page-1234567890", "")

        waitUntil { activity.supportFragmentManager.findFragmentByTag("video_detail")?.isAdded == true }
        val dialog = activity.supportFragmentManager.findFragmentByTag("video_detail") as VideoDetailDialog
        assertEquals(listOf(server.at("/fb/hd.mp4"), server.at("/fb/sd.mp4")), dialog.videoInfos.map { it.videoUrl })
        // the "parsing" dialog is gone
        assertNull(activity.supportFragmentManager.findFragmentByTag("analyze"))
        // sizes from the header requests
        waitUntil { dialog.videoInfos.all { it.videoSize == video.size.toLong() } }
        // The watch-page request ends in a slash and sends a user agent ending in Safari/537.36.
        assertTrue(requests.any { it.path == "/watch/?v=555/" && it.getHeader("user-agent")!!.endsWith("Safari/537.36") })

        // Fast download starts the first entry, which is the HD link.
        dialog.requireDialog().findViewById<View>(R.id.btn_fast_download).performClick()
        waitUntil { downloadsOf(server.at("/fb/hd.mp4")).isNotEmpty() }
        controller.pause().stop().destroy()
    }

    @Test
    fun loadingAndFormatDialogsShownAtARotationCloseInTheNewScreen() {
        val (controller, activity) = open(server.at("/page"))
        // Both dialogs are shown on the old activity. After recreate, neither tag may be found in
        // the new activity's fragment manager.
        LoadingDialogFragment(activity).show(activity.supportFragmentManager, "download_headers")
        DownloadFormatDialog(activity, MultiVideoInfo("", "clip", "page"), activity.downloadListener)
            .show(activity.supportFragmentManager, "download_format")
        ShadowLooper.idleMainLooper()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("download_headers"))
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("download_format"))
        controller.pause().stop().destroy()
    }

    @Test
    fun formatHeadersAnsweredAfterTheScreenStoppedStillStartTheDownload() {
        val page = server.at("/page")
        val (controller, activity) = open(page)
        val clip = server.at("/v/later.mp4")
        // Sets by hand the state the header callback reads: the chosen format, the file name and
        // the URL whose cookies are used.
        activity.selectedMediaFileFormats = MultiVideoInfo.MediaFileFormats(clip, "video/mp4", 0, "0", "720p")
        activity.fileName = "later"
        activity.cookieUrl = page
        val loading = LoadingDialogFragment(activity)
        loading.show(activity.supportFragmentManager, "download_headers")
        ShadowLooper.idleMainLooper()
        assertTrue(loading.isAdded)

        // the user leaves the app while the header request runs (the state counts as saved from onStop)
        controller.pause().stop()
        // The response is delivered after stop, once the state counts as saved. The wait below
        // requires the loading dialog to be removed and a task to be created anyway.
        VideoInfoCallback(activity, loading).onResponse(
            OkHttpClient().newCall(Request.Builder().url(clip).build()),
            Headers.Builder().add("Content-Length", video.size.toString()).add("Content-Type", "video/mp4").build()
        )

        waitUntil { !loading.isAdded && downloadsOf(clip).isNotEmpty() }
        // Only destroy is left, because pause and stop already ran.
        controller.destroy()
    }
}
