/*
 * Holds a mutable config; the tabs list starts empty rather than null, and toString prints both
 * fields.
 */
package me.vd.lib.site.center.model

/**
 * The site centre's config: a title and its tabs of websites.
 */
class WebsiteCentre {
    var title: String? = null

    var websiteTabs: List<WebsiteTabInfo> = ArrayList()

    override fun toString(): String = "WebsiteCentre(title=$title, websiteTabs=$websiteTabs)"
}
