/*
 * Runs BrowserDownloadHelper.startDownloadTask against local URLs with the real download engine.
 * setUp starts the host setup, then a server whose /slow.mp4 streams slowly and whose other paths
 * answer at once, then the engine. The tests check the boolean answer, the latest toast and what
 * the task repository holds.
 */
package me.vd.lib.browser.download

import android.app.Application
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.VideoTestSupport
import me.vd.lib.browser.VideoTestSupport.at
import me.vd.lib.download.db.TaskRepository
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** What BrowserDownloadHelper refuses before it starts a download, and the messages it gives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowserDownloadHelperTest {
    private lateinit var app: Application
    private lateinit var server: MockWebServer
    private val helper get() = BrowserDownloadHelper.getInstance()
    /**
     * The length given matches the 20,000-byte body the server sends.
     */
    private val headers = Headers.of("Content-Length", "20000", "Content-Type", "video/mp4")

    @Before
    fun setUp() {
        app = BrowserTestSupport.start()
        server = VideoTestSupport.startServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val response = MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(ByteArray(20_000)))
                // the slow one is still downloading while the test asks again
                return if (request.path == "/slow.mp4") response.throttleBody(1000, 1, TimeUnit.SECONDS) else response
            }
        })
        // Started after BrowserTestSupport.start, so the engine binds for this test's application.
        VideoTestSupport.startEngine(app)
    }

    @After
    fun tearDown() {
        // The port property still names this server until the next startServer call sets a new
        // one.
        server.shutdown()
    }

    /**
     * server.at gives a plain http URL, so the download goes to the server without the https
     * handler.
     */
    private fun start(path: String) = helper.startDownloadTask(app, server.at(path), "clip", "https://page.example/", headers)

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun fullDiskIsRefusedWithTheStorageMessage() {
        VideoTestSupport.setFreeSpace(app, 0)
        assertFalse(start("/full.mp4"))
        assertEquals(app.getString(R.string.tip_not_enough_storage), lastToast())
        assertFalse(TaskRepository.getInstance().isSourceUrlExist(server.at("/full.mp4")))
    }

    @Test
    fun duplicatesAreRefusedUntilTheDownloadedFileIsGone() {
        assertTrue(start("/slow.mp4"))
        assertFalse(start("/slow.mp4"))
        assertEquals(app.getString(R.string.tip_download_task_is_already), lastToast())

        assertTrue(start("/done.mp4"))
        // Read again on every call, so each poll sees the latest stored state.
        val task = { TaskRepository.getInstance().getTasksWithSourceUrl(server.at("/done.mp4"))[0] }
        waitUntil { task().download_status == 4 }
        assertFalse(start("/done.mp4"))
        assertEquals(app.getString(R.string.tip_download_file_is_already), lastToast())

        // finished, but the file was deleted: it may be downloaded again
        assertTrue(File(task().dest_path).delete())
        assertTrue(start("/done.mp4"))
    }
}
