/*
 * Lists of page entries for video search pages and list pages, each paired with a variant whose
 * entries must match fully.
 */
package video.downloaderbrowser.app.model.vo

/**
 * 下载使用的配置
 */
class DownloadConfig {

    var search_video_pages: List<String> = ArrayList()

    /**
     * 需要全匹配
     */
    var search_video_pages_exact: List<String> = ArrayList()

    var list_video_pages: List<String> = ArrayList()

    /**
     * 需要全匹配
     */
    var list_video_pages_exact: List<String> = ArrayList()

}
