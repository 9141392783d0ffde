package me.vd.lib.log.api.model

/**
 * The common fields sent, as Gson JSON, with every analytics event.
 */
data class BaseDT(
    var videoUrl: String? = "",
    var websiteType: String? = "",
    var userId: Long = 0,
    var appFlyerInfo: String? = "",
    var appName: String? = "",
    var appVersion: String? = "",
    var deviceId: String? = "",
    var ip: String? = "",
    var language: String? = "",
    var loginState: Boolean = false,
    var netType: String? = "",
    var memory: String? = "",
    var country: String? = "",
    var time: Long = 0,
    var osVersion: String? = ""
)
