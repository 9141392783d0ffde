/*
 * Robolectric tests of the list's edit mode. setUp puts three listed media files on disk, opens
 * the demo, turns on edit mode and taps select all, so each test starts with three selected rows
 * and taps one bottom-bar action. The selection lives in the MediaManager singleton, which
 * FileTest.setUp clears before every test.
 */
package me.vd.lib.file.manager

import android.content.Intent
import android.net.Uri
import android.view.View
import java.io.File
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.manager.MediaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditModeTest {

    private lateinit var activity: MainActivity
    private lateinit var files: List<File>

    @Before
    fun setUp() {
        FileTest.setUp()
        // Dates 100, 200 and 300 make the fake MediaStore answer audio, picture, video, newest
        // first; files[2] is the audio file the move test expects to stay.
        files = listOf(FileTest.media("video", "v.mp4", 100), FileTest.media("picture", "p.jpg", 200), FileTest.media("audio", "a.mp3", 300))
        activity = FileTest.startDemo()
        // Called for its side effect: rows waits until the All page has items and lays out the
        // RecyclerView before the edit icon is tapped.
        FileTest.rows(activity)
        val list = FileTest.fileList(activity).requireView()
        FileTest.click(list.findViewById(R.id.iv_edit_file))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.ll_lib_file_manager_bottom).visibility)
        FileTest.click(list.findViewById(R.id.ll_select_all))
        // Select all must have picked every listed file, because each bottom action below works on
        // the whole selection.
        assertEquals(3, MediaManager.instance.getAllSelectedMedia().size)
    }

    /**
     * Taps a bottom-bar action by id inside the list fragment's current view and lets the main
     * looper run what the tap posted.
     */
    private fun bottom(id: Int) = FileTest.click(FileTest.fileList(activity).requireView().findViewById(id))

    @Test
    fun shareSelected() {
        bottom(R.id.ll_share)
        // Sharing goes out as a chooser whose wrapped EXTRA_INTENT carries all three stream URIs.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(3, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun deleteSelectedAfterConfirm() {
        bottom(R.id.ll_delete)
        FileTest.positive()
        assertTrue(files.none { it.exists() })
        // After the delete the list data is empty, and edit mode ends, which hides the bottom bar.
        assertTrue(MediaManager.instance.listAll.isEmpty())
        assertEquals(View.GONE, FileTest.fileList(activity).requireView().findViewById<View>(R.id.ll_lib_file_manager_bottom).visibility)
    }

    @Test
    fun moveSelectedToPrivateLeavesAudio() {
        // With a PIN already stored, the move hides files directly instead of first opening the
        // folder creation screen.
        MmkvHelper.getInstance().put("key_private_folder_pwd", "hash")
        bottom(R.id.ll_move_file)
        FileTest.waitUntil { !files[0].exists() && !files[1].exists() }
        // Each hidden file stays in the same folder under its name without extension, so v.mp4
        // becomes v; the audio file is left where it is.
        assertTrue(File(files[0].parentFile, "v").exists() && File(files[1].parentFile, "p").exists())
        assertTrue(files[2].exists())
        // the demo signs in as user 0
        FileTest.waitUntil { FileTest.io { AppDataBase.instant.privateFileDao().getAllPrivateFile(0) }.size == 2 }
        val rows = FileTest.io { AppDataBase.instant.privateFileDao().getAllPrivateFile(0) }
        // Each database row records the path the file had before it was hidden.
        assertEquals(setOf(files[0].path, files[1].path), rows.map { it.oriFilePathName }.toSet())
        // Only the audio entry stays in the shared list once the two hidden files drop out.
        FileTest.waitUntil { MediaManager.instance.listAll.size == 1 }
    }
}
