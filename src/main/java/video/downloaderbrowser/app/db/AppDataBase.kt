/*
 * Provides the single Room database, stored as vd_db and built lazily from the application context
 * on first access.
 */
package video.downloaderbrowser.app.db

import androidx.room.Room
import androidx.room.RoomDatabase
import video.downloaderbrowser.app.VDApplication

abstract class AppDataBase : RoomDatabase() {

    companion object {
        /**
         * SYNCHRONIZED lazy makes concurrent first callers share one build; the destructive
         * fallback drops and recreates tables when a schema change has no migration.
         */
        val instant : AppDataBase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Room.databaseBuilder(
                VDApplication.get(),
                AppDataBase::class.java, "vd_db"
            )
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
