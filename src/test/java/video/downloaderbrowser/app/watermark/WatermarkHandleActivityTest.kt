/*
 * Drives WatermarkHandleActivity end to end. A share link is typed and parsed, the choice dialog
 * appears, and the chosen download runs to a file. open() installs the routes, starts the server
 * on loopback and launches the activity. It then reaches the resolver inside the activity's
 * controller through reflection and redirects it with sendToServer. After that, the activity's own
 * parse button makes the same detail, play and redirect calls as the resolver test. waitFor idles
 * the main looper between polls so UI callbacks posted from background work can run.
 */
package video.downloaderbrowser.app.watermark

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.net.InetAddress
import me.vd.lib.browser.VideoTestSupport
import me.vd.lib.download.db.TaskRepository
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.widget.dialog.CustomWatermarkVideoDialog

/**
 * TikTok's API host answers from a MockWebServer on 127.0.0.1 (the resolver's client sends every
 * request there); the addresses it gives are the server's own, so the download engine fetches the
 * video from it too.
 */
@RunWith(RobolectricTestRunner::class)
class WatermarkHandleActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The bytes 0, 1, 2 and so on wrap at 256 through toByte. This gives a non-trivial pattern
     * that the saved file is compared against byte for byte.
     */
    private val video = ByteArray(2048) { it.toByte() }

    @After
    fun tearDown() {
        // The property is cleared even when a test did not set it, so real service binding never
        // carries into another test.
        System.clearProperty("robolectric.bindRealServices")
        server.shutdown()
    }

    /**
     * The loop polls every 10 ms for up to 15 seconds. The final assert re-checks the condition,
     * so a timeout fails rather than passing silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun open(): WatermarkHandleActivity {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path!!.substringBefore('?')) {
                "/aweme/v1/aweme/detail/" -> MockResponse().setBody(
                    """{"aweme_detail":{"video":{"play_addr":{"url_list":["https://v16.tiktokcdn.example/play/7012345"]}}}}""")
                "/play/7012345" -> MockResponse().setResponseCode(302).setHeader("Location", "/v/7012345.mp4")
                "/v/7012345.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(video))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val activity = Robolectric.buildActivity(WatermarkHandleActivity::class.java,
            Intent(app, WatermarkHandleActivity::class.java).putExtra("clearWatermark", true)
                .putExtra("pageUrl", "https://www.tiktok.com/trending")).setup().get()
        // The redirect runs after setup(), so it patches the resolver the live activity actually
        // uses rather than a new one.
        val controller = WatermarkHandleActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(activity)
        val resolver = WatermarkParseController::class.java.getDeclaredField("urlParser").apply { isAccessible = true }.get(controller)
        sendToServer(resolver, server)
        return activity
    }

    private fun parse(activity: WatermarkHandleActivity, link: String) {
        activity.findViewById<EditText>(R.id.etShareLink).setText(link)
        activity.findViewById<View>(R.id.tvParse).performClick()
    }

    @Test
    fun shareLinkOffersBothDownloadsAndTheChosenOneDownloads() {
        // the download engine bound for real, on Wi-Fi, with room for the video
        VideoTestSupport.startEngine(app)
        val activity = open()

        parse(activity, "https://www.tiktok.com/@someone/video/7012345?lang=en")
        // The check waits for the dialog tagged video_chose to be resumed, not just added, because
        // its views are read right after.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("video_chose") as? CustomWatermarkVideoDialog)?.isResumed == true }
        val dialog = activity.supportFragmentManager.findFragmentByTag("video_chose") as CustomWatermarkVideoDialog
        val address = "http://127.0.0.1:${server.port}/v/7012345.mp4"
        // The server offers one play address, so both the watermarked and unwatermarked choices
        // resolve to the same final address.
        assertEquals(address, dialog.noWatermarkId)
        assertEquals(address, dialog.watermarkId)
        val noWatermark = dialog.dialog!!.findViewById<View>(R.id.tv_download_no_watermark)
        assertTrue(noWatermark.isEnabled)
        assertTrue(dialog.dialog!!.findViewById<View>(R.id.tv_download_watermark).isEnabled)

        noWatermark.performClick()
        // the record, not the running list: a finished task leaves that list, maybe within one turn of the main thread
        waitFor { TaskRepository.getInstance().getTasksWithSourceUrl(address).firstOrNull()?.download_status == 4 }
        // The downloaded file must match the served bytes exactly, which shows the redirect target
        // was fetched and not the play URL.
        assertTrue(java.io.File(TaskRepository.getInstance().getTasksWithSourceUrl(address)[0].dest_path).readBytes().contentEquals(video))
        // the header request that sized the download named the share link as its referrer
        val referrers = (0 until server.requestCount).map { server.takeRequest() }
            .filter { it.path == "/v/7012345.mp4" }.map { it.getHeader("Referer") }
        assertTrue(referrers.contains("https://www.tiktok.com/@someone/video/7012345?lang=en"))
    }

    @Test
    fun linkWithoutAVideoSaysSo() {
        val activity = open()
        // A link with no video segment fails locally. The test expects the parse-error toast, no
        // server request and no choice dialog.
        parse(activity, "https://www.tiktok.com/@someone")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.watermark_parse_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
        assertNull(activity.supportFragmentManager.findFragmentByTag("video_chose"))
    }
}
