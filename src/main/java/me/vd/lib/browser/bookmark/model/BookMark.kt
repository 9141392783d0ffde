/*
 * Serializable so BookMarkEditActivity can pass it as an intent extra; the fields match the
 * table's columns one to one.
 */
package me.vd.lib.browser.bookmark.model

import java.io.Serializable

/**
 * One bookmark of one user: table `BookMark`, one row per (uid, url) (BookMarkDaoImpl deletes by
 * both), newest `time` first.
 */
class BookMark : Serializable {
    var uid: Long = 0
    var name: String? = null
    var url: String = ""
    var picUrl: String? = null
    var time: Long = 0
}
