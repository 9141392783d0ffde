package me.vd.lib.search.history.db

/**
 * One stored search, keyed by user id and content, with a timestamp.
 */
class SearchHistoryEntry {
    var uid: Long = 0//用户ID
    var content: String? = ""//搜索记录
    var time: Long = 0//时间
}
