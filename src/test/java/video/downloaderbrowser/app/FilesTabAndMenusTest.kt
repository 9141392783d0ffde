/*
 * Drives the download screen, the files list and the main screen's menus through Robolectric and
 * checks what each tap starts or shows. Downloads go to a MockWebServer on the loopback address,
 * which hands out its queued responses one per request in queue order, so each test enqueues an
 * answer before the action that fetches it. Rows are found by laying out the screen's list and
 * matching a row's media id to the task id. Started activities are read by popping Robolectric's
 * queue of started intents, so the checks must follow the order of the taps.
 */
package video.downloaderbrowser.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import me.vd.lib.audio.player.ui.AudioActivity
import me.vd.lib.browser.bookmark.BookMarkActivity
import me.vd.lib.browser.history.HistoryActivity
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.DownloadData
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import video.downloaderbrowser.app.file.adapter.MediaAdapter
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity
import me.vd.lib.videoplayer.main.VideoPlayerActivity
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import video.downloaderbrowser.app.language.LanguagesActivity
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.setting.feedback.FeedbackActivity
import video.downloaderbrowser.app.update.UpdateDialogHelper
import video.downloaderbrowser.app.widget.FileItemMenuView
import video.downloaderbrowser.app.widget.popup.HomeMenuPopup

/** The files' download rows and players, the download toasts, and the main screen's menus. */
@RunWith(RobolectricTestRunner::class)
class FilesTabAndMenusTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestBackend.use()
        // The download library started afresh with the real download service bound (DownloadFlowTest).
        DownloadFlowTest.startDownloadEngine()
    }

    @After
    fun tearDown() {
        // A system property lasts for the whole JVM, so it is cleared here or it would carry into
        // later tests in the same process.
        System.clearProperty("robolectric.bindRealServices")
        server.shutdown()
    }

    /**
     * 200,000 zero bytes sent 4,096 at a time every 100 ms take about 49 periods, near 4.9
     * seconds, which leaves time to see partial progress and tap the control before the body ends.
     */
    private fun slowBody() = MockResponse().setHeader("Content-Type", "video/mp4")
        .setBody(Buffer().write(ByteArray(200_000))).throttleBody(4096, 100, TimeUnit.MILLISECONDS)

    private fun download(name: String): AbstractDownloadTask {
        TestBackend.idleUntil({ BrowserDownloadManager.getInstance().isBindSuccess })
        // The URL points at the mock server under the given name, so its request takes whichever
        // response is next in the queue; start() is called on the task before it is returned.
        return BrowserDownloadManager.getInstance().createNewDownload(
            DownloadData(0, name, server.url("/$name").toString(), "video/mp4", "", "https://page.example/$name")
        ).apply { start() }
    }

    /** The task's row on the downloads screen, laid out as shown. */
    private fun row(screen: DownloadActivity, task: AbstractDownloadTask): View {
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView adds its children only when laid out, so it is measured and laid out at
        // 1080 by 5000 pixels; without this childCount would be 0 and no row could be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        // first throws NoSuchElementException when no laid-out child has a menu view whose media
        // id equals the task id as a string.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<FileItemMenuView>(R.id.fileMenuView)?.mediaModel?.mediaId == task.id.toString() }
    }

    /**
     * Reads the text of the last toast's custom view; the !! fails the test if that toast has
     * none.
     */
    private fun latestTip(): String =
        ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tvDownloadStateText).text.toString()

    @Test
    fun downloadingRowShowsProgressPausesResumesAndToastsSuccess() {
        val screen = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        server.enqueue(slowBody())
        val task = download("slow")
        // A lambda, so each read looks the row up again after idling and re-laying out the list,
        // rather than holding a view that a rebind could replace.
        val progress = { row(screen, task).findViewById<ProgressBar>(R.id.progressBar).progress }
        TestBackend.idleUntil({ task.downloadTaskStatus == 1 && progress() > 0 })
        assertTrue(progress() in 1..98)

        row(screen, task).findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        TestBackend.idleUntil({ task.downloadTaskStatus == 2 }, 3_000)
        assertEquals(2, task.downloadTaskStatus)

        // Queued before the second tap, so a request it makes gets a body sent without throttling
        // and the download can finish within the wait.
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(ByteArray(200_000))))
        row(screen, task).findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        TestBackend.idleUntil({ task.downloadTaskStatus == 4 })
        assertEquals(4, task.downloadTaskStatus)
        assertEquals(app.getString(R.string.download_completed), latestTip())
    }

    @Test
    fun failedRowToastsFailureRetriesAndDeletes() {
        val screen = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        // The 404 for the first request is what should take the task to status 5 and the
        // download_failed toast.
        server.enqueue(MockResponse().setResponseCode(404))
        val task = download("broken")
        TestBackend.idleUntil({ task.downloadTaskStatus == 5 })
        assertEquals(5, task.downloadTaskStatus)
        assertEquals(app.getString(R.string.download_failed), latestTip())

        // Queued before the retry tap, so the retried request gets the throttled body and status 1
        // can be seen before the body could end.
        server.enqueue(slowBody())
        row(screen, task).findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        TestBackend.idleUntil({ task.downloadTaskStatus == 1 }, 3_000)
        assertEquals(1, task.downloadTaskStatus)

        // The close icon opens a confirmation AlertDialog; the task should leave the manager's
        // list only after its positive button is tapped.
        row(screen, task).findViewById<View>(R.id.ivMenuClose).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val listed = { BrowserDownloadManager.getInstance().currentDownloadList.any { it.id == task.id } }
        TestBackend.idleUntil({ !listed() }, 3_000)
        assertTrue(!listed())
    }

    @Test
    fun finishedFilesOpenInTheirPlayers() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val files = listOf<MediaModel>(
            VideoModel().apply { mediaId = "v"; mediaType = "video"; mediaLocalPath = "/sdcard/a.mp4" },
            AudioModel().apply { mediaId = "a"; mediaType = "audio"; mediaLocalPath = "/sdcard/a.mp3" },
            PictureModel().apply { mediaId = "p"; mediaType = "picture"; mediaLocalPath = "/sdcard/a.jpg" },
        )
        // Built apart from the activity's layout, with its own layout manager, and laid out by
        // hand so that all three rows exist as children.
        val list = RecyclerView(main).apply {
            layoutManager = LinearLayoutManager(main)
            adapter = MediaAdapter(files, main)
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 5000)
        }
        // nextStartedActivity removes the intent it returns, so reading it after each click pairs
        // that click with the activity it started; component!! fails for an intent with no
        // explicit component.
        val opened = (0 until 3).map {
            list.getChildAt(it).findViewById<View>(R.id.fileContentView).performClick()
            shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(VideoPlayerActivity::class.java.name, AudioActivity::class.java.name, ImageBrowseActivity::class.java.name), opened)
    }

    @Test
    fun menuItemsOpenWhatTheyName() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each call pops one started intent, so every click below must be followed by exactly one
        // call, in the same order.
        val next = { shadowOf(main).nextStartedActivity }
        val popup = HomeMenuPopup(main).contentView
        val click = { id: Int -> popup.findViewById<View>(id).performClick() }
        click(R.id.vgLanguages); assertEquals(LanguagesActivity::class.java.name, next().component!!.className)
        click(R.id.vgBookMark); assertEquals(BookMarkActivity::class.java.name, next().component!!.className)
        click(R.id.vgHistory); assertEquals(HistoryActivity::class.java.name, next().component!!.className)
        click(R.id.vgFeedBack); assertEquals(FeedbackActivity::class.java.name, next().component!!.className)
        click(R.id.vgRateUs); assertTrue(next().data.toString().contains(app.packageName))
        click(R.id.vgShareUs)
        val share = next()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // The version check shows the update dialog when the server names a newer version.
        Backend.use()
        Backend.setConfig("3", "curVersionCode" to 5)
        click(R.id.vgVersion)
        waitUntil { UpdateDialogHelper.isDialogShowing() }

        // The circle menu.
        main.findViewById<View>(R.id.circleMenu).performClick()
        // The menu is a DialogFragment whose transaction runs only when the main looper does, so
        // the looper is idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val circle = (main.supportFragmentManager.findFragmentByTag("home circle menu") as DialogFragment).dialog!!.window!!.decorView
        assertFalse(circle.findViewById<View>(R.id.circleMenuButton).willNotDraw()) // its circles are drawn
        val tap = { id: Int -> circle.findViewById<View>(id).performClick(); next().component!!.className }
        assertEquals(FeedbackActivity::class.java.name, tap(R.id.ll_feedback))
        assertEquals(HistoryActivity::class.java.name, tap(R.id.ll_history))
        assertEquals(SettingActivity::class.java.name, tap(R.id.ll_setting))
        assertEquals(BookMarkActivity::class.java.name, tap(R.id.ll_bookmark))
        circle.findViewById<View>(R.id.ll_rate_us).performClick()
        assertTrue(next().data.toString().contains(app.packageName))
        Backend.release()
    }
}
