/*
 * Reads and writes bookmarks and browsing history for a uid through the DAOs of one database. Only
 * the bookmark save, update and delete calls are suspend and switch to ioDispatcher; every other
 * call runs its DAO query on the caller's thread.
 */
package me.vd.lib.browser.model.repository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.bookmark.model.BookMark
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.db.VDDataBase

class WebBrowserRepository(
    private val vdDataBase: VDDataBase = BrowserManager.instance.db!!,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        /**
         * Built once on first access under a lock, so later reads share one repository and one
         * database.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            WebBrowserRepository()
        }
    }
    fun getBookMark(uid:Long,url: String): BookMark? {
        return vdDataBase.bookMarkDao().getBookMark(uid,url)
    }

    suspend fun saveBookMark(uid:Long,url: String,picUrl: String,name: String) = withContext(ioDispatcher){
        val bookMark = BookMark()
        bookMark.uid=uid
        bookMark.url=url
        bookMark.picUrl=picUrl
        bookMark.name=name
        // Bookmarks get the current time in milliseconds, whereas saveHistory takes its time from
        // the caller.
        bookMark.time=System.currentTimeMillis()
        vdDataBase.bookMarkDao().insertBookMark(bookMark)
    }

    /**
     * Goes through insertBookMark, the same call saveBookMark uses, with no fields changed.
     */
    suspend fun updateBookMark(bookMark: BookMark) = withContext(ioDispatcher){
        vdDataBase.bookMarkDao().insertBookMark(bookMark)
    }

    suspend fun deleteBookMark(bookMark: BookMark) = withContext(ioDispatcher){
        vdDataBase.bookMarkDao().deleteBookMark(bookMark)
    }

    fun getBookMarks(uid: Long):List<BookMark>{
        return vdDataBase.bookMarkDao().getBookMarks(uid)
    }

    fun getHistories(uid: Long,time: Long):List<History>{
        return vdDataBase.browserHistoryDao().getAllHistory(uid,time)
    }

    fun deleteAllHistory(uid: Long){
        vdDataBase.browserHistoryDao().deleteAllHistory(uid)
    }
    fun deleteHistory(history:History){
        vdDataBase.browserHistoryDao().deleteHistory(history)
    }

    fun saveHistory(uid: Long,url:String,title:String,time:Long){
        val history= History()
        history.uid=uid
        history.title=title
        history.url=url
        history.time=time
        vdDataBase.browserHistoryDao().insertHistory(history)
    }
}
