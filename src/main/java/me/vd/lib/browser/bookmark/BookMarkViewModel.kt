/*
 * Holds one selected bookmark in LiveData watched by a caller-supplied owner and observer.
 * updateBookMark sets it, and delete removes it from the repository on an IO coroutine, then
 * clears it.
 */
package me.vd.lib.browser.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import me.vd.lib.browser.bookmark.model.BookMark
import me.vd.lib.browser.model.repository.WebBrowserRepository

class BookMarkViewModel(owner: LifecycleOwner, observer: Observer<BookMark?>) : ViewModel() {

    var bookMark = MutableLiveData<BookMark>()

    init {
        bookMark.observe(owner, observer)
    }

    fun updateBookMark(bm: BookMark) {
        bookMark.value = bm
    }

    fun delete() {
        GlobalScope.async(Dispatchers.IO) {
            bookMark.value?.let {
                WebBrowserRepository.instance.deleteBookMark(it)
            }

            // postValue is needed because this runs off the main thread, and null is posted even
            // if nothing was set.
            bookMark.postValue(null)
        }
    }

}
