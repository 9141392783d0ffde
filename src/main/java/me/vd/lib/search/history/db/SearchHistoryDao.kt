/*
 * Declares per-user search history reads, inserts, single deletions by content and full clears.
 */
package me.vd.lib.search.history.db

interface SearchHistoryDao {

    fun getAll(uid: Long): List<SearchHistoryEntry>

    fun insertHistory(entry: SearchHistoryEntry)

    /**
     * 清空某个用户的搜索记录
     */
    fun deleteAll(uid: Long)

    fun delete(uid: Long, content: String?)
}
