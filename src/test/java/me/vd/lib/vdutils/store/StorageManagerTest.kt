/*
 * Checks the paths StorageManager sets up in init and how parseContentLength turns a length string
 * into a number.
 */
package me.vd.lib.vdutils.store

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageManagerTest {

    @Test
    fun initGivesRootDownloadAndLogPaths() {
        val context = RuntimeEnvironment.getApplication()
        StorageManager.init(context)
        val root = StorageManager.getInstance().currentGodapRootPath
        // The root is the app's external files directory with a trailing slash.
        assertEquals(context.getExternalFilesDir(null)!!.absolutePath + "/", root)
        // VDApplication appends "log/" to the root and "video/" etc. to the download folder.
        assertEquals(root + "GDownload/", StorageManager.getInstance().downloadDirPath)
        assertTrue(StorageManager.getInstance().hasSetStorageLocation())
        // init has also created the download folder on disk.
        assertTrue(File(StorageManager.getInstance().downloadDirPath).isDirectory)
    }

    @Test
    fun parseContentLengthFallsBackToZero() {
        val storage = StorageManager.getInstance()
        assertEquals(1048576L, storage.parseContentLength("1048576"))
        // Both null and text that is not a number give 0 instead of throwing.
        assertEquals(0L, storage.parseContentLength(null))
        assertEquals(0L, storage.parseContentLength("unknown"))
    }
}
