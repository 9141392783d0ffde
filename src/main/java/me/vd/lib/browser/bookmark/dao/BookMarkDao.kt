/*
 * Room queries on book_marks keyed by userId: a replacing insert, a delete, newest-first lists as
 * LiveData or a blocking list, and a lookup by user and url.
 */
package me.vd.lib.browser.bookmark.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import me.vd.lib.browser.bookmark.model.BookMark

@Dao
interface BookMarkDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookMark(bookMark: BookMark)

    @Delete
    fun deleteBookMark(bookMark: BookMark)

    @Query("select * from book_marks where userId = (:uid) order by updateTime desc")
    fun observeBookMarks(uid: Long): LiveData<List<BookMark>>

    @Query("select * from book_marks where userId = (:uid) order by updateTime desc")
    fun getBookMarks(uid: Long): List<BookMark>

    /**
     * Returns null when that user has no row for the url.
     */
    @Query("select * from book_marks where userId = (:uid) and url=:url")
    fun getBookMark(uid: Long, url: String): BookMark?

}
