/*
 * Fields map onto the History columns; non-null defaults match the NOT NULL columns.
 */
package me.vd.lib.browser.history.model

/**
 * One visited page of one user: table `History`, one row per (uid, url); a new visit replaces the
 * row with the new title and time.
 */
class History {
    var uid: Long = 0
    var title: String = ""
    var url: String = ""
    var time: Long = 0
}
