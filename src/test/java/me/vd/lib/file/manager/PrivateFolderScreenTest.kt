/*
 * Tests the private folder end to end: files go in either through AddPrivateFileActivity or
 * directly through PrivateFolderManager. The tests then check three things together: the files on
 * disk, the database rows for FileTest.USER, and the per-user map in Backend.files. A file moved
 * into the folder is renamed in its own directory to its name without extension, and moving it out
 * restores the name. Sync progress is tracked per row by the needSync and delete flags, and the
 * tests wait until those flags clear. The helpers pick a pager tab, force a layout so the
 * RecyclerView has children, and read back the shown names.
 */
package me.vd.lib.file.manager

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.File
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.ui.activity.AddPrivateFileActivity
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import me.vd.lib.file.manager.ui.fragment.privatefolder.BasePrivateFragment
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

/** Adding files to the private folder, its screen, moving files out, deleting them, syncing. */
@RunWith(RobolectricTestRunner::class)
class PrivateFolderScreenTest {

    @Before
    fun setUp() = FileTest.setUp()

    /**
     * Reads every private-file row of the test user through FileTest.io, the same wrapper used for
     * each DAO call here; the tests use it for counts and for the needSync checks.
     */
    private fun rows() = FileTest.io { AppDataBase.instant.privateFileDao().getAllPrivateFile(FileTest.USER) }

    /**
     * Selecting the tab and idling lets the pager create the fragment whose getFragmentTag equals
     * the index; the tests below show tag 0 holding all files, 1 videos and 2 pictures. Without a
     * measure and layout pass the RecyclerView has no children, so childCount and getChildAt would
     * find nothing.
     */
    private fun page(activity: NewPrivateFolderActivity, index: Int): RecyclerView {
        activity.findViewById<ViewPager>(R.id.vp_private).currentItem = index
        FileTest.waitUntil { true }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BasePrivateFragment>().first { it.getFragmentTag() == index }
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rv_file)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    /**
     * Reads the tvMediaName text of each laid-out row and sorts it, so comparisons don't depend on
     * adapter order.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map {
        rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.tvMediaName).text.toString()
    }.sorted()

    @Test
    fun addFilesThenTheyAreListedAndSynced() {
        val video = FileTest.media("video", "v.mp4", 100)
        val picture = FileTest.media("picture", "p.jpg", 200)
        val audio = FileTest.media("audio", "a.mp3", 300)
        val add = Robolectric.buildActivity(AddPrivateFileActivity::class.java).setup().get()
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }
        val rows = FileTest.rows(add)
        assertEquals(2, rows.adapter!!.itemCount) // audio cannot go to the private folder
        val list = FileTest.fileList(add).requireView()
        // Select-all followed by confirm still needs FileTest.positive to accept the dialog before
        // the files move and the activity finishes.
        FileTest.click(list.findViewById(R.id.ll_confirm_select_all))
        FileTest.click(list.findViewById(R.id.tv_confirm_ok))
        FileTest.positive()
        assertTrue(add.isFinishing)
        assertFalse(video.exists() || picture.exists())
        // Each moved file now exists under its name without extension in the same directory, while
        // the audio file stays where it was.
        assertTrue(File(video.parentFile, "v").exists() && File(picture.parentFile, "p").exists() && audio.exists())
        assertEquals(2, rows().size)

        val screen = Robolectric.buildActivity(NewPrivateFolderActivity::class.java).setup().get()
        // Each tab is waited for separately, because its fragment and rows appear only after it is
        // selected and its data has loaded.
        FileTest.waitUntil { page(screen, 0).childCount == 2 }
        assertEquals(listOf("p.jpg", "v.mp4"), names(page(screen, 0)))
        FileTest.waitUntil { page(screen, 1).childCount == 1 }
        assertEquals(listOf("v.mp4"), names(page(screen, 1)))
        FileTest.waitUntil { page(screen, 2).childCount == 1 }
        assertEquals(listOf("p.jpg"), names(page(screen, 2)))

        // entering the private mode sends the new files to the server
        FileTest.waitUntil { Backend.files[FileTest.USER]?.size == 2 }
        // The server count alone doesn't show the rows were marked, so this second wait also
        // requires needSync to be 0 on every row.
        FileTest.waitUntil { rows().all { it.needSync == 0 } }
    }

    @Test
    fun moveOneOutThenDeleteTheRestAndSyncOnLeaving() {
        val video = FileTest.media("video", "v.mp4", 100)
        val picture = FileTest.media("picture", "p.jpg", 200)
        val models = listOf(VideoModel().apply { mediaLocalPath = video.path; mediaName = "v.mp4" }, PictureModel().apply { mediaLocalPath = picture.path; mediaName = "p.jpg" })
        // The files are added straight through PrivateFolderManager, skipping the add screen; the
        // models carry only a path and a name.
        FileTest.io { PrivateFolderManager.instant.addPrivateFiles(models) }
        val controller = Robolectric.buildActivity(NewPrivateFolderActivity::class.java).setup()
        val screen = controller.get()
        // Waiting for both files on Backend with clean rows before any change matters, because the
        // deletion count later relies on both already being on the server.
        FileTest.waitUntil { Backend.files[FileTest.USER]?.size == 2 && rows().all { it.needSync == 0 } }

        // move the video out through its row menu
        FileTest.waitUntil { page(screen, 1).childCount == 1 }
        FileTest.click(page(screen, 1).getChildAt(0).findViewById(R.id.ivMenuMore))
        FileTest.click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.fl_move))
        // Moving out restores the original file, and the renamed copy must be gone.
        FileTest.waitUntil { video.exists() }
        assertFalse(File(video.parentFile, "v").exists())

        // edit mode from the title menu: select all, delete
        FileTest.waitUntil { page(screen, 0).childCount == 1 }
        FileTest.click(screen.findViewById(R.id.iv_title_menu))
        FileTest.click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.fl_edit))
        // getEditState confirms that the fl_edit menu item switched the screen into edit mode,
        // where ll_select_all and ll_delete act on the files.
        assertTrue(screen.getEditState())
        FileTest.click(screen.findViewById(R.id.ll_select_all))
        FileTest.click(screen.findViewById(R.id.ll_delete))
        FileTest.positive()
        FileTest.waitUntil { !File(picture.parentFile, "p").exists() }
        assertTrue(rows().isEmpty())

        // both were on the server, so both wait as deletions until the screen is left
        FileTest.waitUntil { FileTest.io { AppDataBase.instant.privateFileDao().getAllNeedSyncPrivateFile(FileTest.USER) }.count { it.delete == 1 } == 2 }
        // The controller walks the lifecycle down in order; only after that is the user's Backend
        // list expected to empty and the pending rows to clear.
        controller.pause().stop().destroy()
        FileTest.waitUntil { Backend.files[FileTest.USER]!!.isEmpty() }
        FileTest.waitUntil { FileTest.io { AppDataBase.instant.privateFileDao().getAllNeedSyncPrivateFile(FileTest.USER) }.isEmpty() }
    }

    @Test
    fun serverListWithoutMediaTagsIsRestored() {
        val video = FileTest.media("video", "v.mp4", 100) // no readable duration
        val picture = FileTest.media("picture", "p.png", 200) // no EXIF size tags
        // The server entries carry only filePathName and mediaType, keyed by path, so
        // getPrivateFiles has to build rows from those fields and the files themselves.
        Backend.files[FileTest.USER] = mutableMapOf(
            video.path to mapOf("filePathName" to video.path, "mediaType" to "video"),
            picture.path to mapOf("filePathName" to picture.path, "mediaType" to "picture"))
        val restored = FileTest.io { PrivateFolderManager.instant.getPrivateFiles() }
        // With no name in the entries, mediaName comes from the last segment of each path, and
        // both restored files are also written as local rows.
        assertEquals(listOf("p.png", "v.mp4"), restored.map { it.mediaName }.sorted())
        assertEquals(2, rows().size)
    }
}
