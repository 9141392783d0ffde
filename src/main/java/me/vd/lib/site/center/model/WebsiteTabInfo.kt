package me.vd.lib.site.center.model

/**
 * One tab of the site centre: its title, the event name tracked for it, whether it holds adult
 * sites, and its websites.
 */
class WebsiteTabInfo : java.io.Serializable {
    var title: String = ""

    var eventName: String = ""

    var isAdult: Boolean = false

    var websites: List<HomeWebsiteModel> = ArrayList()

    override fun toString(): String = "WebsiteTabInfo(title=$title, isAdult=$isAdult, websites=${websites.size})"
}
