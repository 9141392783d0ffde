package video.downloaderbrowser.app

import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.DownloadData
import me.vd.lib.file.manager.manager.MediaManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import video.downloaderbrowser.app.businessmodule.DownloadMediaHolder
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import java.net.InetAddress

/** A download started in the app reaches the downloads screen and the files tab's video list. */
@RunWith(RobolectricTestRunner::class)
class DownloadFlowTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun finishedDownloadIsListedOnTheDownloadsScreenAndInTheFiles() {
        TestBackend.idleUntil({ BrowserDownloadManager.getInstance().isBindSuccess })
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(ByteArray(50_000) { it.toByte() })))
        val task = BrowserDownloadManager.getInstance().createNewDownload(
            DownloadData(0, "clip", server.url("/clip").toString(), "video/mp4", "", "https://page.example/clip")
        )
        task.start()
        TestBackend.idleUntil({ task.downloadTaskStatus == 4 && MediaManager.getInstance().listVideo.isNotEmpty() })

        assertEquals(task.destPath, MediaManager.getInstance().listVideo.first().mediaLocalPath)
        assertTrue(DownloadMediaHolder.getCompletedMedia()!!.any { it.mediaLocalPath == task.destPath })
        val screen = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        TestBackend.idleUntil(millis = 500)
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun bindServices() {
            // the download service the application binds at its start is the real one
            System.setProperty("robolectric.bindRealServices", "true")
        }

        @AfterClass
        @JvmStatic
        fun unbindServices() {
            System.clearProperty("robolectric.bindRealServices")
        }
    }
}
