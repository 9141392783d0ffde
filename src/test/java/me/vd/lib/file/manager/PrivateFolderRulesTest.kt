/*
 * Checks the private folder's data rules below its screens, against the database, key-value cache
 * and Backend store that FileTest.setUp prepares before each test. The DAO test puts rows in
 * directly and checks each of its queries. The PIN and move-back tests go through
 * PrivateFolderManager, then check the cache, the files on disk, MediaManager's video list and the
 * DAO.
 */
package me.vd.lib.file.manager

import java.io.File
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection

/** The private folder's rules under its screens: stored rows, the cached PIN, moving files back. */
@RunWith(RobolectricTestRunner::class)
class PrivateFolderRulesTest {

    @Before
    fun setUp() = FileTest.setUp()

    /**
     * This is a getter rather than an initialised property, so the DAO is fetched on each use
     * after setUp has run, not when the test instance is built.
     */
    private val dao get() = AppDataBase.instant.privateFileDao()

    /**
     * Builds a row whose original path is the stored path plus .mp4. The defaults give a live row
     * for FileTest.USER with needSync and delete both 0. The created argument sets createTime,
     * which decides the DAO's newest-first order.
     */
    private fun row(path: String, uid: Long = FileTest.USER, needSync: Int = 0, delete: Int = 0, created: Long = 1) = PrivateFile().apply {
        filePathName = path; oriFilePathName = "$path.mp4"; this.uid = uid; this.needSync = needSync; this.delete = delete; createTime = created; mediaType = "video"
    }

    @Test
    fun daoListsTheUsersLiveRowsNewestFirstAndAllPendingOnesForSync() {
        FileTest.io {
            // Inserts five rows: two plain live rows, one pending deletion, one pending but not
            // deleted, and one belonging to uid 8.
            dao.insertPrivateFiles(listOf(row("/a", created = 1), row("/b", created = 2), row("/gone", needSync = 1, delete = 1), row("/new", needSync = 1, created = 3), row("/other", uid = 8)))
        }
        // Only the user's live rows are listed, newest createTime first: /new (3), /b (2), /a (1).
        // /gone is left out because its delete is 1, and /other because its uid differs.
        assertEquals(listOf("/new", "/b", "/a"), FileTest.io { dao.getAllPrivateFile(FileTest.USER) }.map { it.filePathName })
        // The sync list holds every needSync 1 row of the user, deleted or not. A set is compared,
        // so order is not checked.
        assertEquals(setOf("/gone", "/new"), FileTest.io { dao.getAllNeedSyncPrivateFile(FileTest.USER) }.map { it.filePathName }.toSet())
        // Lookup by path ignores uid and skips paths that have no row, so /none adds nothing.
        assertEquals(setOf("/a", "/other"), FileTest.io { dao.getPrivateFilesByFileNames(listOf("/a", "/other", "/none")) }.map { it.filePathName }.toSet())
        assertNull(FileTest.io { dao.getPrivateFile("/none") })
    }

    @Test
    fun passwordComesFromTheServerWhenNotCachedAndIsThenKept() {
        // With nothing cached and nothing on the backend for the user, the call gives an empty
        // result.
        assertEquals("", FileTest.io { PrivateFolderManager.instant.getPrivateFolderPassword() })
        // The backend now holds a password for the user, so the next call has to fetch it.
        Backend.folders[FileTest.USER] = mutableMapOf("password" to "9999", "email" to "me@mail.example")
        assertEquals("9999", FileTest.io { PrivateFolderManager.instant.getPrivateFolderPassword() })
        // The fetched PIN has been written to the cache under key_private_folder_pwd.
        assertEquals("9999", MmkvHelper.getInstance().getString("key_private_folder_pwd", ""))
        // The local check compares against that cached value without going to the backend.
        assertTrue(FileTest.io { PrivateFolderManager.instant.checkPrivateFolderPasswordLocal("9999") })
        // The format check rejects a PIN that contains a letter and one that has five digits.
        assertFalse(PrivateFolderManager.checkPasswordFormat("12a4") || PrivateFolderManager.checkPasswordFormat("12345"))
    }

    @Test
    fun movingOutKeepsAFileThatTookTheOriginalName() {
        val video = FileTest.media("video", "v.mp4", 100)
        // Hiding the video moves it away from its media path and returns the new row.
        val hidden = FileTest.io { PrivateFolderManager.instant.addPrivateFile(VideoModel().apply { mediaLocalPath = video.path; mediaName = "v.mp4" }) }!!
        assertFalse(video.exists())
        // A new file now takes the original name, so moving the hidden copy back must not
        // overwrite it.
        video.writeText("newer")
        assertTrue(FileTest.io { PrivateFolderManager.instant.movePrivateFileToNormal(hidden) })
        assertEquals("newer", video.readText())
        // The restored file is the one added to the video list. Its name is v_, then something,
        // then .mp4, and it still holds the original content, here the text v.mp4.
        val restored = File(MediaManager.instance.listVideo[0].mediaLocalPath!!)
        assertTrue(restored.name.startsWith("v_") && restored.name.endsWith(".mp4") && restored.readText() == "v.mp4")
        // never synced, so the row is simply gone
        assertNull(FileTest.io { dao.getPrivateFile(hidden.filePathName) })
    }

    @Test
    fun batchMoveOutListsAndScansOnlyTheFilesThatMoved() {
        val kept = FileTest.media("video", "a.mp4", 100)
        val lost = FileTest.media("video", "b.mp4", 200)
        FileTest.io {
            PrivateFolderManager.instant.addPrivateFiles(listOf(
                VideoModel().apply { mediaLocalPath = kept.path; mediaName = "a.mp4" },
                VideoModel().apply { mediaLocalPath = lost.path; mediaName = "b.mp4" }))
        }
        val hidden = FileTest.io { dao.getAllPrivateFile(FileTest.USER) }
        assertEquals(2, hidden.size)
        // The batch move below is given both rows, but only the a.mp4 file can still come back.
        assertTrue(File(hidden.first { it.mediaName == "b.mp4" }.filePathName).delete()) // its private file is gone

        FileTest.io { PrivateFolderManager.instant.movePrivateFilesToNormal(hidden) }
        assertTrue(kept.exists())
        // Only the file that moved back reaches the video list.
        assertEquals(listOf("a.mp4"), MediaManager.instance.listVideo.map { File(it.mediaLocalPath!!).name })
        // The media scanner is given no null path for the file that failed to move.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(null))
    }
}
