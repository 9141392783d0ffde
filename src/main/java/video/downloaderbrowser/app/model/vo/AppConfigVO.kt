/*
 * Top-level app configuration read with Gson, grouping recommended and family app lists,
 * illustration text, WhatsApp list, rating, ad, adult-URL, download and import-flow settings.
 * Every field starts with an empty or default value, so readers see those defaults when a key is
 * absent.
 */
package video.downloaderbrowser.app.model.vo

import com.google.gson.annotations.SerializedName
import video.downloaderbrowser.app.model.home.HomeWebsiteModel

/**
 * @desc : 基础公共配置-webServer config
 */
class AppConfigVO {

    /**
     * 用来标记当前是否展示站点中心入口
     */
    var showSiteCenterEntry: Boolean = false

    @SerializedName("recommendApp")
    var listRecommendApp: List<HomeWebsiteModel> = ArrayList()

    @SerializedName("familyApp")
    var listFamilyApp: List<HomeWebsiteModel> = ArrayList()

    @SerializedName("illustration")
    var illustration: String = ""

    @SerializedName("whatsAppList")
    var whatsAppList: List<String> = ArrayList()

    var appraiseConfig: AppraiseConfig = AppraiseConfig()

    var ad: AppAdConfig = AppAdConfig()

    var adultURLs: List<String> = emptyList()

    var downloadConfig: DownloadConfig = DownloadConfig()

    @SerializedName("importFlowConfig")
    var importFlowConfig: ImportFlowConfig = ImportFlowConfig()

}
