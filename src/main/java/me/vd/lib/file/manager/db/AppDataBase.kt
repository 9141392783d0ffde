package me.vd.lib.file.manager.db

import android.content.Context
import android.os.Environment
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File
import me.vd.lib.file.manager.AppInfo
import me.vd.lib.file.manager.db.privatefile.PrivateFileDao
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile

@Database(
    entities = [PrivateFile::class],
    version = 1, exportSchema = false
)
abstract class AppDataBase : RoomDatabase() {

    abstract fun privateFileDao(): PrivateFileDao

    companion object {
        /**
         * The database is built once, on first access, under a lock. Any existing database is
         * moved in before Room opens the file, so the migration step runs at most once per
         * process; if the move fails, the existing database is opened where it is.
         */
        fun getInstant() = instant
        @get:JvmName("instant") val instant by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val context = AppInfo.getInstance().context
            Room.databaseBuilder(context, AppDataBase::class.java, moveExternalDatabase(context, "file.db"))
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}

/**
 * Copies the database found at the external storage root into the app database path, together with
 * its -wal, -shm and -journal companions. This only happens when no app database exists yet.
 * Returns the database to open: name, or the legacy file's path when the copy failed, so its
 * records stay in use and the move is tried again on a later start.
 */
private fun moveExternalDatabase(context: Context, name: String): String {
    val target = context.getDatabasePath(name)
    if (target.exists()) return name
    val legacy =
        File(Environment.getExternalStorageDirectory().absolutePath + File.separator + name)
    if (!legacy.exists()) return name
    val suffixes = arrayOf("", "-wal", "-shm", "-journal")
    try {
        target.parentFile?.mkdirs()
        for (suffix in suffixes) {
            val source = File(legacy.path + suffix)
            if (source.exists()) {
                source.copyTo(File(target.path + suffix), overwrite = true)
            }
        }
    } catch (e: Exception) {
        for (suffix in suffixes) {
            File(target.path + suffix).delete()
        }
        return legacy.path
    }
    // The legacy files are deleted only after every existing companion has been copied.
    for (suffix in suffixes) {
        File(legacy.path + suffix).delete()
    }
    return name
}
