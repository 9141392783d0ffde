/*
 * Declares history operations keyed by a uid, reached through browserHistoryDao() on the database.
 */
package me.vd.lib.browser.history.dao

import me.vd.lib.browser.history.model.History

interface HistoryDao {
    fun insertHistory(history: History)

    fun deleteHistory(history: History)

    fun getAllHistory(uid:Long,time: Long): List<History>

    fun deleteAllHistory(uid: Long)
}
