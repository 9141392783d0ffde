/*
 * Tests WhatsAppFileActivity over a real folder at StoragePaths.root, which the tests fill or
 * delete before opening the activity. The main test lists a video and an image and opens each in
 * its viewer. It then saves the video to the download folder, checking the toast, the MediaManager
 * entry and the disabled save button. Last, it shares the image to WhatsApp through a content URI.
 * The other tests cover an empty folder, WhatsApp not being installed, and copyToDownloads
 * refusing duplicates and missing sources.
 */
package video.downloaderbrowser.app.whatsapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.videoplayer.main.VideoPlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vid.videodownloader.free.R
import video.downloaderbrowser.app.StoragePaths
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity

@RunWith(RobolectricTestRunner::class)
class WhatsAppFileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = File(StoragePaths.root)

    /**
     * The loop idles the main looper and polls every 10 ms for up to 10 seconds, then asserts the
     * condition once more.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun open() = Robolectric.buildActivity(WhatsAppFileActivity::class.java).setup().get()

    @Test
    fun listsStatusesPreviewsSavesAndSendsToWhatsApp() {
        statuses.mkdirs()
        File(statuses, "a.mp4").writeText("video bytes")
        File(statuses, "b.jpg").writeText("picture bytes")
        // c.txt is written only to show that non-media files stay out of the list, which must hold
        // exactly two rows.
        File(statuses, "c.txt").writeText("other")
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait covers both the adapter count and the laid-out children, because row() reads
        // the child views directly.
        waitFor { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vgEmpty).visibility)
        // Rows are found by the file name they show, so the test does not depend on the order the
        // adapter sorts them in.
        fun row(name: String) = (0 until 2).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.tvFileName).text == name }

        row("b.jpg").findViewById<View>(R.id.vgItem).performClick()
        // nextStartedActivity takes intents off the queue, so each check sees the intent started
        // by the click just before it.
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ImageBrowseActivity::class.java.name, image.component!!.className)
        assertEquals(File(statuses, "b.jpg").path, image.getStringExtra("imagePath"))
        row("a.mp4").findViewById<View>(R.id.vgItem).performClick()
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        // A video opens the player with an array holding just its own path.
        assertArrayEquals(arrayOf(File(statuses, "a.mp4").path), video.getStringArrayExtra(VideoPlayerActivity.extraPathsKey()))

        row("a.mp4").findViewById<View>(R.id.ivWhatsAppDownload).performClick()
        // The saved copy keeps the source's file name inside the video download folder.
        val copy = File(DownloadCallbacks.getVideoDownloadPath(), "a.mp4")
        waitFor { copy.exists() && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("video bytes", copy.readText())
        assertEquals(app.getString(R.string.tip_download_success), ShadowToast.getTextOfLatestToast())
        // The copy must also be registered with MediaManager, and as the first entry of its video
        // list.
        assertEquals(copy.path, MediaManager.instance.listVideo[0].mediaLocalPath)
        // saved once: the row now shows it as saved and takes no second tap
        waitFor { !row("a.mp4").findViewById<View>(R.id.ivWhatsAppDownload).isEnabled }

        row("b.jpg").findViewById<View>(R.id.ivWhatsAppSend).performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.whatsapp", send.`package`)
        assertEquals("image/*", send.type)
        // Reading the stream through the app's contentResolver proves the URI from the files
        // authority really resolves to b.jpg.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("vid.videodownloader.free.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("picture bytes", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun noStatusesSaysSo() {
        // Deleting the folder means there is nothing to list. The empty view replaces both the
        // list and the question icon.
        statuses.deleteRecursively()
        val activity = open()
        waitFor { activity.findViewById<View>(R.id.vgEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivWhatsAppQuestion).visibility)
    }

    @Test
    fun openWhatsAppWithoutTheAppSaysItIsMissing() {
        val activity = open()
        activity.findViewById<View>(R.id.vgOpenWhatsApp).performClick()
        // WhatsApp is not installed under Robolectric, so the toast is shown synchronously and is
        // checked without waiting.
        assertEquals(app.getString(R.string.whatsapp_error_not_install), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savingAFileThatIsAlreadySavedFails() {
        statuses.mkdirs()
        val source = File(statuses, "d.jpg").apply { writeText("x") }
        kotlinx.coroutines.runBlocking {
            // The first copy returns the destination path, which is the file download path with
            // the name appended. A second copy of the same file and a copy of a missing source
            // both return null.
            assertEquals(DownloadCallbacks.getFileDownloadPath() + "d.jpg", WhatsAppFileAdapter.copyToDownloads(source))
            assertEquals(null, WhatsAppFileAdapter.copyToDownloads(source))
            assertEquals(null, WhatsAppFileAdapter.copyToDownloads(File(statuses, "missing.mp4")))
        }
    }
}
