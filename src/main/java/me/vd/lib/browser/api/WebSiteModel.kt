package me.vd.lib.browser.api

/**
 * Recommended-site entry; only name must be given, and picUrl may stay null.
 */
data class WebSiteModel (
    var picUrl: String? = null,
    var url: String = "",
    val name: String
)
