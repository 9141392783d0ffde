/*
 * Room generates this data access for the private_file table of PrivateFile rows. Per-user reads
 * filter on uid, while path lookups match filePathName across all users.
 */
package me.vd.lib.file.manager.db.privatefile

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile

@Dao
interface PrivateFileDao {
    /**
     * The default conflict strategy aborts, so inserting a duplicate primary key throws.
     */
    @Insert
    fun insertPrivateFile(privateFile: PrivateFile)

    @Delete
    fun deletePrivateFile(privateFile: PrivateFile)

    @Delete
    fun deletePrivateFileList(listDelete: List<PrivateFile>)

    @Update
    fun updatePrivateFile(privateFile: PrivateFile)

    @Update
    fun updatePrivateFileList(privateFiles: List<PrivateFile>)

    /**
     * The user's rows not flagged deleted, newest first.
     */
    @Query("SELECT * FROM private_file WHERE uid = :uid AND `delete` = 0 ORDER BY createTime DESC")
    fun getAllPrivateFile(uid: Long): List<PrivateFile>

    /**
     * Lists the user's rows with needSync = 1, including rows flagged deleted.
     */
    @Query("SELECT * FROM private_file WHERE uid = :uid AND needSync = 1")
    fun getAllNeedSyncPrivateFile(uid: Long): List<PrivateFile>

    @Query("SELECT * FROM private_file WHERE filePathName IN (:filePaths)")
    fun getPrivateFilesByFileNames(filePaths: List<String>): List<PrivateFile>

    /**
     * Null when no row has this path; if several do, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM private_file  where filePathName = :filePathName LIMIT 1")
    fun getPrivateFile(filePathName: String): PrivateFile?

    @Insert
    fun insertPrivateFiles(privateFileList: List<PrivateFile>)
}
