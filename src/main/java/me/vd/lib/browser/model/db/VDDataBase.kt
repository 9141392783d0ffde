/*
 * Room database type whose abstract accessors hand out the bookmark and history DAOs.
 */
package me.vd.lib.browser.model.db

import androidx.room.RoomDatabase
import me.vd.lib.browser.bookmark.dao.BookMarkDao
import me.vd.lib.browser.history.dao.HistoryDao

abstract class VDDataBase: RoomDatabase() {
    abstract fun bookMarkDao(): BookMarkDao
    abstract fun browserHistoryDao(): HistoryDao
}
