/*
 * Room database base class exposing the search history DAO accessor.
 */
package me.vd.lib.search.history.db

import androidx.room.RoomDatabase

abstract class VNDataBase : RoomDatabase() {

    abstract fun searchHistoryDao(): SearchHistoryDao
}
