package me.vd.lib.browser

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.db.TaskRepository
import me.vd.lib.vdutils.store.StorageManager
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The video parts' test setting: the sites' https pages (www.facebook.com, player.vimeo.com), which
 * the parsers fetch with HttpURLConnection, are served by a MockWebServer on 127.0.0.1; the
 * download engine is started as the app starts it, with room on the disk.
 */
object VideoTestSupport {

    /** An address of the server by IP, as a page would name it (the browser takes no "localhost"). */
    fun MockWebServer.at(path: String) = "http://127.0.0.1:$port$path"

    /**
     * Port 0 lets the system choose a free port.
     */
    fun startServer(): MockWebServer {
        val server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // one factory per JVM (URL keeps it); it reads the current server's port per connection
        if (System.getProperty("test.sites.port") == null) {
            // URL accepts a stream handler factory only once per JVM and throws an Error on a
            // second call, so the system property doubles as the sign that it is already in place.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol == "https") object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        // Fails the connection if no server has been started in this JVM.
                        val port = System.getProperty("test.sites.port") ?: throw IOException("no site server")
                        return URL("http://127.0.0.1:$port${u.file}").openConnection()
                    }
                } else null
            }
        }
        // Set on every start, so later https connections go to the newest server.
        System.setProperty("test.sites.port", server.port.toString())
        return server
    }

    /** The download engine bound as BrowserManager.init binds it, for this test's application, on Wi-Fi. */
    fun startEngine(app: Application) {
        // off Wi-Fi the engine pauses a new download as soon as its start reaches the main thread
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // the engine BrowserManager.init started for an earlier application no longer reports here
        BrowserDownloadManager.getInstance().setOnServiceBindFinishListener(null)
        // Clearing the singleton by reflection makes getInstance build a new engine for this
        // application.
        BrowserDownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Set before initDownloadLib, which is where the binding starts.
        System.setProperty("robolectric.bindRealServices", "true")
        DownloadCallbacks.initDownloadLib(app, true)
        // A new TaskRepository from its private constructor takes the place of the one from an
        // earlier test.
        TaskRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, TaskRepository::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        StorageManager.init(app)
        BrowserDownloadHelper.getInstance().init()
        // Blocks for up to 20 seconds until the engine reports a successful bind.
        BrowserTestSupport.waitUntil { BrowserDownloadManager.getInstance().isBindSuccess }
        // 100,000 blocks of 4 KiB is about 400 MB free.
        setFreeSpace(app, 100_000)
    }

    /** Free blocks (4 KiB each) on the data volume and the download folder's volume. */
    fun setFreeSpace(app: Application, blocks: Int) {
        // The arguments are total, free and available blocks; all three paths get the same
        // numbers, so whichever one the download code checks gives the same answer.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200_000, blocks, blocks)
        ShadowStatFs.registerStats(StorageManager.getInstance().downloadDirPath, 200_000, blocks, blocks)
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 200_000, blocks, blocks)
    }
}
