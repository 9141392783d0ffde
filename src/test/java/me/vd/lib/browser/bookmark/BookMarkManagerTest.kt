/*
 * Calls BookMarkManager.saveBookMark and collects the result codes it posts to a LiveData, then
 * reads back what the repository stored. Two new URLs each answer 0, one stored name is cut to 200
 * characters, and a second save of a known URL answers -2. The user's bookmarks are deleted at the
 * end because the database outlives the test.
 */
package me.vd.lib.browser.bookmark

import android.app.Application
import androidx.lifecycle.MutableLiveData
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.USER_ID
import me.vd.lib.browser.BrowserTestSupport.io
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.model.repository.WebBrowserRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookMarkManagerTest {

    @Test
    fun namesFallBackToTheUrlAndAreCutAt200() {
        BrowserTestSupport.start()
        val results = mutableListOf<Int?>()
        // observeForever needs no lifecycle owner, so every posted code is added to results in the
        // order it arrives.
        val result = MutableLiveData<Int>().apply { observeForever { results += it } }
        BookMarkManager.instance.saveBookMark(USER_ID, "https://untitled.example.com/", "", "Title", result)
        BookMarkManager.instance.saveBookMark(USER_ID, "https://long.example.com/", "", "n".repeat(250), result)
        // The results arrive on the main thread after background work, so the looper is polled
        // until both are in.
        waitUntil { results.size == 2 }
        assertEquals(listOf<Int?>(0, 0), results)
        val repo = WebBrowserRepository.instance
        assertEquals("https://untitled.example.com/", io { repo.getBookMark(USER_ID, "https://untitled.example.com/") }!!.name)
        // The name passed was 250 characters long.
        assertEquals(200, io { repo.getBookMark(USER_ID, "https://long.example.com/") }!!.name!!.length)

        // already saved: -2, nothing written
        BookMarkManager.instance.saveBookMark(USER_ID, "https://long.example.com/", "", "other", result)
        waitUntil { results.size == 3 }
        assertEquals(-2, results[2])
        // Clears the user's bookmarks so later tests in this JVM start without them.
        io { repo.getBookMarks(USER_ID).forEach { repo.deleteBookMark(it) } }
    }
}
