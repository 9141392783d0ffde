/*
 * Saves a bookmark for a user off the main thread and reports the outcome as an int code through a
 * LiveData. The IO coroutine rejects a url already saved, then enforces the per-user count limit,
 * then derives and trims a display name. It then writes through the repository and notifies an
 * optional tracker. Each result code is set on the main thread.
 */
package me.vd.lib.browser.bookmark

import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

class BookMarkManager {

    companion object {
        private val instanceHolder: BookMarkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BookMarkManager() }

        val instance: BookMarkManager
            get() = instanceHolder

        const val BOOK_MARK_LIMIT_NUM = 200

        const val BOOK_MARK_NAME_LIMIT_LENGTH = 200
    }


    fun saveBookMark(uid: Long, url: String, picUrl: String, name: String, result: MutableLiveData<Int>) {
        // Launched on GlobalScope, so the work is not cancelled when the caller's screen goes
        // away.
        GlobalScope.async(Dispatchers.IO) {
            // -2: the url is already bookmarked for this user
            val bm = WebBrowserRepository.instance.getBookMark(uid, url)
            if (bm != null) {
                withContext(Dispatchers.Main) { result.value = -2 }
                return@async
            }

            // -1: the user already has the maximum number of bookmarks
            val list = WebBrowserRepository.instance.getBookMarks(uid)
            // With the limit of 200, a user holding 200 bookmarks gets -1, while one holding 199
            // can still save.
            if (list.size >= BOOK_MARK_LIMIT_NUM) {
                withContext(Dispatchers.Main) { result.value = -1 }
                return@async
            }

            // An empty name, or the literal "Title", falls back to the url.
            val originName = if (name.isNotEmpty() && name != "Title") name else url
            // the length check is made on the given name, so a url used as name is kept whole
            val savedName = if (name.length > BOOK_MARK_NAME_LIMIT_LENGTH) {
                // For example, a 250-character name is cut to its first 200 characters.
                originName.subSequence(0, BOOK_MARK_NAME_LIMIT_LENGTH).toString()
            } else {
                originName
            }

            WebBrowserRepository.instance.saveBookMark(uid, url, picUrl, savedName)
            // The tracker is called only after the write, and the call is skipped when no
            // implementation is loaded.
            ServiceLoader.load(IDataTracker::class.java)?.addBookMark(url)

            // 0: saved
            withContext(Dispatchers.Main) { result.value = 0 }
        }
    }
}
