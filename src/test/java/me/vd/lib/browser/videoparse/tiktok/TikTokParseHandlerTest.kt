/*
 * Drives the TikTok share-link parser against a MockWebServer. One test checks that a parsed link
 * opens the watermark dialog with both addresses; the other checks that a page without video data
 * only shows an error toast. Each test builds a WebviewActivity in setUp, installs a routing
 * function with serve, and then calls parseTikTokVideoUrl on a handler whose HTTP client handler()
 * has replaced. That client rewrites every request to the local server and carries the host the
 * request was meant for in an X-Host header, so serve can route on host and path together. Results
 * arrive asynchronously, so the tests poll with waitUntil instead of asserting at once.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.app.Application
import android.widget.TextView
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.VideoTestSupport
import me.vd.lib.browser.VideoTestSupport.at
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.browser.widget.dialog.WatermarkVideoDialog
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * TikTok through the host API: a share link gives the video (from the share page) and its
 * watermark-free address (detail API, then the play address's redirect); both are offered in
 * WatermarkVideoDialog. TikTok's hosts are a MockWebServer on 127.0.0.1: the parser's client
 * sends every request there, with the host it was meant for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TikTokParseHandlerTest {
    /**
     * A fresh server per test, shut down in tearDown, so each test's dispatcher is its own.
     */
    private lateinit var server: MockWebServer
    private lateinit var activity: WebviewActivity

    @Before
    fun setUp() {
        // Runs before the activity is built; handler() later reads BrowserTestSupport.api().
        BrowserTestSupport.start()
        server = VideoTestSupport.startServer()
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // add the dialogs the parser shows.
        activity = Robolectric.buildActivity(WebviewActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun handler(): TikTokParseHandler {
        val handler = BrowserTestSupport.api().createTikTokVideoParseUtil(activity, true) as TikTokParseHandler
        // Replaces the watermark handler's client, so it must run before parseTikTokVideoUrl. The
        // interceptor keeps the path and query but sends the request to the local server.
        handler.tikTokWaterMarkHandler.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url()
            chain.proceed(chain.request().newBuilder().url(server.at(url.encodedPath() + (url.encodedQuery()?.let { "?$it" } ?: "")))
                .header("X-Host", url.host()).build())
        }.build()
        return handler
    }

    /**
     * Calls answer with the intended host from X-Host, or an empty string when the header is
     * absent, and with the path including its query.
     */
    private fun serve(answer: (host: String, path: String) -> MockResponse) {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request.getHeader("X-Host") ?: "", request.path!!)
        })
    }

    @Test
    fun shareLinkGivesVideoAndWatermarkFreeAddressInTheDialog() {
        // The share page lists this address, and the dialog's url field must end up holding it.
        val watermarked = server.at("/wm/video.mp4")
        serve { host, path ->
            when {
                // Matches only the bare video path, so the parser is expected to request the share
                // page without the ?lang=en query of the link.
                host == "www.tiktok.com" && path == "/@someone/video/6812345678901234567" -> MockResponse()
                    .setBody("""<script>{"itemInfo":{"video":{"urls":["$watermarked"],"cover":""}}}</script>""")
                // The aweme_id is the numeric id from the share link's path. The answer's play
                // address is on play.tiktokv.com, which then redirects.
                host == "api-h2.tiktokv.com" && path == "/aweme/v1/aweme/detail/?aweme_id=6812345678901234567" -> MockResponse()
                    .setBody("""{"aweme_detail":{"video":{"play_addr":{"url_list":["https://play.tiktokv.com/play/?id=1"]}}}}""")
                path == "/nwm/video.mp4" -> MockResponse().setBody("video")
                // The Location of this 302 is the watermark-free address expected in
                // watermarklessUrl.
                host == "play.tiktokv.com" -> MockResponse().setResponseCode(302).setHeader("Location", server.at("/nwm/video.mp4"))
                else -> MockResponse().setResponseCode(404)
            }
        }
        handler().parseTikTokVideoUrl("https://www.tiktok.com/@someone/video/6812345678901234567?lang=en", true)

        // The dialog is added only after the network answers, so the test polls for it by its tag.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("video_chose")?.isAdded == true }
        val dialog = activity.supportFragmentManager.findFragmentByTag("video_chose") as WatermarkVideoDialog
        // Waits until the no-watermark button is enabled before the dialog's fields are read.
        waitUntil { dialog.requireDialog().findViewById<TextView>(R.id.tv_download_no_watermark).isEnabled }
        // the loading dialog is gone
        waitUntil { activity.supportFragmentManager.findFragmentByTag("Loading_dialog_fragment_Tag") == null }
        // url and watermarklessUrl are private fields of the dialog, so they are read by
        // reflection.
        val urls = WatermarkVideoDialog::class.java.getDeclaredField("url").apply { isAccessible = true }.get(dialog)
        assertEquals(watermarked, urls)
        val free = WatermarkVideoDialog::class.java.getDeclaredField("watermarklessUrl").apply { isAccessible = true }.get(dialog)
        assertEquals(server.at("/nwm/video.mp4"), free)
    }

    @Test
    fun shareLinkWithoutVideoTellsTheUserParsingFailed() {
        // Every host and path gets a page without video data, so parsing fails at the share page.
        serve { _, _ -> MockResponse().setBody("<html>no video here</html>") }
        handler().parseTikTokVideoUrl("https://www.tiktok.com/@someone/video/1", true)

        // On failure only the watermark_parse_error toast appears, and the video_chose dialog is
        // never added.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.watermark_parse_error) }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("video_chose") == null)
    }
}
