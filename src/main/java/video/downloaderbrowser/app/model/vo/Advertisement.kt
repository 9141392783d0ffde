/*
 * Base holder for ad display settings, with parse-ad defaults of true and 3000.
 */
package video.downloaderbrowser.app.model.vo

open class Advertisement(
    val homeAdType: String,
    /**
     * 免广告解析显示广告
     */
    val isShowTiktokParseAd: Boolean = true,
    val tiktokParseAdShowTime: Int = 3000
)
