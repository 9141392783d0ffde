/*
 * Downloads a 50,000-byte body from a local MockWebServer through the app's download library and
 * checks that the file reaches the holder's completed list and the media list, and that the
 * downloads screen shows one row per running and completed item. The companion's
 * startDownloadEngine resets the library's singletons and rebinds them to the current application,
 * and FilesTabAndMenusTest calls it too. tearDown clears the system property that
 * startDownloadEngine sets.
 */
package video.downloaderbrowser.app

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.db.TaskRepository
import me.vd.lib.download.model.DownloadData
import me.vd.lib.file.manager.manager.MediaManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import video.downloaderbrowser.app.businessmodule.DownloadMediaHolder
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import java.net.InetAddress

/** A download started in the app reaches the downloads screen and the files tab's video list. */
@RunWith(RobolectricTestRunner::class)
class DownloadFlowTest {
    companion object {
        /** The download library started on Wi-Fi with the real download service bound, as the app's start joins it. */
        fun startDownloadEngine() {
            val app = RuntimeEnvironment.getApplication()
            System.setProperty("robolectric.bindRealServices", "true")
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // With the singleton set to null, initDownloadLib builds a fresh manager for this
            // application instead of reusing an earlier test's.
            BrowserDownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            DownloadCallbacks.initDownloadLib(app, true)
            // A new repository is made through its private constructor and set as the instance.
            TaskRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
                .set(null, TaskRepository::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
            // The holder hears both the end of binding and each task event; getCompletedMedia and
            // getDownloadingMedia below read what it gathered.
            BrowserDownloadManager.getInstance().setOnServiceBindFinishListener(DownloadMediaHolder)
            DownloadCallbacks.registerDownloadTaskListener(DownloadMediaHolder.DownloadMediaManager.DownloadEventListener())
        }
    }

    /**
     * One loopback server per test instance, shut down in tearDown.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @Before
    fun bindDownloadService() {
        // The download library keeps its manager and repository in statics, which outlive the
        // application of an earlier test here: they are started afresh for this application, as
        // its start does, with the real download service bound.
        startDownloadEngine()
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.bindRealServices")
        server.shutdown()
    }

    @Test
    fun finishedDownloadIsListedOnTheDownloadsScreenAndInTheFiles() {
        // The download is created only after the manager reports the service bound.
        TestBackend.idleUntil({ BrowserDownloadManager.getInstance().isBindSuccess })
        // The body bytes are 0 to 49999 cast to byte, so their values wrap every 256.
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(ByteArray(50_000) { it.toByte() })))
        val task = BrowserDownloadManager.getInstance().createNewDownload(
            DownloadData(0, "clip", server.url("/clip").toString(), "video/mp4", "", "https://page.example/clip")
        )
        task.start()
        val inFiles = { MediaManager.getInstance().listVideo.any { it.mediaLocalPath == task.destPath } }
        // The wait requires both status 4 and the media list entry, so neither is read before the
        // other is in.
        TestBackend.idleUntil({ task.downloadTaskStatus == 4 && inFiles() })

        assertTrue(inFiles())
        val completed = DownloadMediaHolder.getCompletedMedia()!!
        assertTrue(completed.any { it.mediaLocalPath == task.destPath })
        val screen = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        TestBackend.idleUntil(millis = 500)
        // A null list of running items counts as 0.
        val running = DownloadMediaHolder.getDownloadingMedia()?.size ?: 0
        assertEquals(running + completed.size, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
