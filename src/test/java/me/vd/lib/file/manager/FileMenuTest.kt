/*
 * Robolectric tests of one row's overflow menu. tapMenu opens the first row's popup and taps an
 * entry, and the test then answers the dialog or reads the intent that was started. Rename, share
 * and copy path run in sequence on the same file, so each later step sees the name the rename gave
 * it. Moving to the private folder is followed through CreatePrivateFolderActivity and the result
 * handed back to the list.
 */
package me.vd.lib.file.manager

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.PopupWindow
import java.io.File
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.ui.activity.CreatePrivateFolderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileMenuTest {

    @Before
    fun setUp() = FileTest.setUp()

    /** Opens the row's "more" menu and taps [item]. */
    private fun tapMenu(activity: MainActivity, item: Int) {
        // getChildAt(0) is the top row, which is the newest file; rows has already laid out the
        // list, so this child exists.
        FileTest.rows(activity).getChildAt(0).findViewById<android.view.View>(R.id.ivMenuMore).performClick()
        // The popup is taken as the latest one the application shadow recorded.
        val popup: PopupWindow = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<android.view.View>(item).performClick()
        // A condition that is always true makes waitUntil idle the main looper once, which runs
        // the work the tap posted.
        FileTest.waitUntil { true }
    }

    @Test
    fun renameSharePathOfAFile() {
        val file = FileTest.media("picture", "a.jpg", 100)
        val activity = FileTest.startDemo()

        tapMenu(activity, R.id.vgFileRename)
        val rename = FileTest.latestDialog()
        rename.findViewById<EditText>(R.id.etInput)!!.setText("b.jpg")
        FileTest.positive()
        val renamed = File(file.parentFile, "b.jpg")
        assertTrue(renamed.exists() && !file.exists())
        // The renamed file stays the only entry in the shared list, now under its new path.
        assertEquals(renamed.path, MediaManager.instance.listAll[0].mediaLocalPath)

        tapMenu(activity, R.id.vgFileShare)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // A single file goes out as ACTION_SEND with one content URI under the app's file provider
        // authority, and the URI's path ends in the new name.
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("vid.videodownloader.free.files", uri.authority)
        assertTrue(uri.path!!.endsWith("/b.jpg"))

        tapMenu(activity, R.id.vgFileDir)
        // Copy path asks for confirmation first; the positive button puts the full path on the
        // clipboard.
        FileTest.positive()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(renamed.path, clip.getItemAt(0).text.toString())
    }

    @Test
    fun deleteAskedThenDone() {
        val file = FileTest.media("video", "v.mp4", 100)
        val activity = FileTest.startDemo()
        tapMenu(activity, R.id.vgFileDelete)
        FileTest.positive()
        assertFalse(file.exists())
        assertTrue(MediaManager.instance.listAll.isEmpty())
    }

    @Test
    fun moveToPrivateCreatesTheFolderFirstThenHidesTheFile() {
        val file = FileTest.media("video", "v.mp4", 100)
        val activity = FileTest.startDemo()

        tapMenu(activity, R.id.vgMoveToPrivate)
        // Without a stored PIN, the move first starts the folder creation screen for a result.
        FileTest.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CreatePrivateFolderActivity::class.java.name, create.intent.component!!.className)
        assertEquals(1002, create.requestCode)

        // The PIN is stored before RESULT_OK is returned, which lets the pending move go on and
        // hide the file.
        MmkvHelper.getInstance().put("key_private_folder_pwd", "hash")
        shadowOf(activity).receiveResult(create.intent, android.app.Activity.RESULT_OK, null)
        val hidden = File(file.parentFile, "v")
        // The test polls the DAO on the IO dispatcher until a row for the hidden path appears.
        FileTest.waitUntil { FileTest.io { AppDataBase.instant.privateFileDao().getPrivateFile(hidden.path) } != null }
        assertFalse(file.exists())
        val row = FileTest.io { AppDataBase.instant.privateFileDao().getPrivateFile(hidden.path) }!!
        assertEquals(file.path, row.oriFilePathName)
        // The row must map the hidden path back to the original path and carry needSync 1.
        assertEquals(1, row.needSync)
    }
}
