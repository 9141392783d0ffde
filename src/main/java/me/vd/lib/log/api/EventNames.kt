/*
 * Holds the event name strings that callers pass to DTUtil. They cover video actions, recommended
 * site, page view and URL load, ad lifecycle, a download and visit group, and app, tab and
 * navigation clicks. They are plain read-only properties of one object rather than const values.
 * DTUtil reads four of them directly.
 */
package me.vd.lib.log.api

/**
 * 埋点事件名单
 */
object EventNames {
    /**
     * Lower-case property names equal their values, while the other names can differ, e.g.
     * EVENT_PAGE_VIEW is event_pageview.
     */
    val video_play = "video_play"
    val video_share = "video_share"
    val click_video_download = "click_video_download"
    val video_download_cancel = "video_download_cancel"
    val video_download = "video_download"
    val EVENT_CLICK_RECOMMENDED_SITE = "event_click_recommended_site"
    val EVENT_PAGE_VIEW = "event_pageview"
    val EVENT_LOAD_URL = "event_load_url"

    //广告事件
    val EVENT_AD_SHOWING = "event_ad_showing"
    val EVENT_AD_CLOSE = "event_ad_close"
    val EVENT_AD_CLICK = "event_ad_click"
    val EVENT_AD_COMPLETE = "event_ad_complete"

    val EVENT_FIND_TIKTOK_CANCEL = "find_tiktok_cancel"
    val EVENT_FIND_TIKTOK_DOWNLOAD = "find_tiktok_download"
    val EVENT_DOWNLOAD_TIKTOK = "download_tiktok"
    val EVENT_VISIT_TIKTOK = "visit_tiktok"
    val EVENT_TIKTOK_LINK_CANCEL = "tiktok_link_cancel"
    val EVENT_TIKTOK_DOWNLOAD_WITHWATERMARK = "tiktok_download_withwatermark"
    val EVENT_TIKTOK_DOWNLOAD_WITHOUTWATERMARK = "tiktok_download_withoutwatermark"

    val EVENT_OPENAPP = "openapp"
    val EVENT_CLICK_HOME_TAB = "click_home_tab"
    val EVENT_CLICK_FILE_TAB = "click_file_tab"
    val EVENT_FILE_VIDEO_BACK = "file_video_back"
    val EVENT_CLICK_DOWNLOAD_BUTTON = "click_download_button"

    val EVENT_CLICK_GOHOME = "click_gohome"
}
