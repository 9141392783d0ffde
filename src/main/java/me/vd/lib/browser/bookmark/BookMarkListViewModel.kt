/*
 * Attaches a Room LiveData of the current user's bookmarks, newest first, to a caller-supplied
 * owner and observer, which gets each updated list.
 */
package me.vd.lib.browser.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import me.vd.lib.browser.bookmark.dao.BookMarkDao
import me.vd.lib.browser.bookmark.model.BookMark
import me.vd.lib.browser.user.UserManager

class BookMarkListViewModel(
    private val dao: BookMarkDao,
    owner: LifecycleOwner,
    observer: Observer<List<BookMark>?>
) : ViewModel() {

    /**
     * The user id is read once at construction, so a later user switch does not change which list
     * is observed.
     */
    private val bookMarks = dao.observeBookMarks(UserManager.getInstance().currentUserId)

    init {
        bookMarks.observe(owner, observer)
    }

}
