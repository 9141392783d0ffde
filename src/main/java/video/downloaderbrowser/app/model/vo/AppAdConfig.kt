/*
 * Holds per-position ad switches and a pop-up main switch, and decides whether an ad may show at a
 * given position. checkShowAdByPosition takes the first config whose adPosition matches.
 * Click-type positions (type 2) must also pass checkAllAdSwitch, which first asks isNewUser, using
 * the download count and a stored open counter, and then checks the main switch. Positions with no
 * config, or a null list, default to showing.
 */
package video.downloaderbrowser.app.model.vo

import com.google.gson.annotations.SerializedName
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.log.glog.GLog

class AppAdConfig : Advertisement("") {
    var adConfigs: List<AdConfigsBean>? = null
    var popUpAdMainConfig: PopUpAdMainConfigBean? = null

    /**
     * Returns the first config matching adPosition, or null when the list is null or has no match.
     */
    fun getAppAdConfigByPosition(adPosition: Int): AdConfigsBean? {
        return adConfigs?.firstOrNull {
            it.adPosition == adPosition
        }
    }

    fun checkShowAdByPosition(adPosition: Int): Boolean {
        adConfigs?.forEach {
            if (it.adPosition == adPosition) {
                GLog.i("v1.0.3 ADLog ${adPosition}的广告开关是否打开:${it.isShowAd}")
                // Type 2 equals AD_POSITION_TYPE_CLICK; any other type uses only its own isShowAd.
                return if (it.adPositionType == 2){
                    //如果是点击广告还需要检查总开关
                    checkAllAdSwitch() && it.isShowAd
                } else{
                    it.isShowAd
                }
            }
        }
        GLog.i("v1.0.3 ADLog 没找到${adPosition}广告配置信息")
        return true
    }

    /**
     * Returns false while the user counts as new, so click ads stay hidden whatever their own
     * switch says; otherwise a missing main config means true.
     */
    private fun checkAllAdSwitch(): Boolean {
        if (!isNewUser()) {
            return false
        }
        GLog.i("v1.0.3 ADLog 总开关是否打开:${popUpAdMainConfig?.isShowAd ?: true}")
        popUpAdMainConfig?.let {
            return it.isShowAd
        }
        return true
    }

    /**
     * Returns false only when both counts are below their limits, and true once either reaches its
     * limit. With no newUserConfig the limits are 20 downloads and 10 opens, so 5 downloads with 3
     * opens gives false, while 20 downloads with 3 opens gives true.
     */
    fun isNewUser(): Boolean {
        val downloadTime: Int = BrowserDownloadHelper.getInstance().getDownloadCount()
        val openTime: Int = MmkvHelper.getInstance().getInt("KEY_OPEN_TIME")
        if (downloadTime < (popUpAdMainConfig?.newUserConfig?.downloadTimes
                ?: 20) && openTime < (popUpAdMainConfig?.newUserConfig?.openTimes ?: 10)
        ) {
            GLog.i("v1.0.3 ADLog 新用户不显示广告")
            return false
        }
        return true
    }

    class AdConfigsBean {
        var clickAdConfig: ClickAdConfigBean? = null

        var splashPageConfig: SplashPageConfigBean? = null

        var homePageRecommentBottomConfig: HomePageRecommentBottomConfigBean? = null

        var tiktokNoWatermarkDownloadConfig: TiktokNoWatermarkDownloadConfigBean? = null

        var tiktokVideoParseConfigBean: TiktokVideoParseConfigBean? = null

        var tiktokWaterMarkDownloadConfig: TiktokWaterMarkDownloadConfigBean? = null

        /**
         * Read from the JSON key showAd; a missing key leaves the initial false.
         */
        @SerializedName("showAd")
        var isShowAd = false
        var adPosition = 0
        var adPositionName: String? = null
        var adPositionType = 0

        class ClickAdConfigBean {
            var maxShowTime = 0
            var perShowClickTime = 0
            var dailyFirstShowClickTimes = 0
        }

        class SplashPageConfigBean {
            var showSkipTime = 0
            var maxStaticShowTime = 0
            var perStaticAdShowTimes = 0
            var osplashShowTime = 0
        }

        class HomePageRecommentBottomConfigBean {
            var appAdInfo: AppAdInfoBean? = null

            class AppAdInfoBean {
                var appName: String? = null
            }
        }

        class TiktokNoWatermarkDownloadConfigBean {
            var perStaticAdShowTimes = 0
        }

        class TiktokVideoParseConfigBean {
            var tiktokLoadingTime = 0
        }

        class TiktokWaterMarkDownloadConfigBean {
            var tiktokNoWaterMarkDownloadWithAdDays = 0
        }
    }

    class PopUpAdMainConfigBean {
        var newUserConfig: NewUserConfigBean? = null

        @SerializedName("showAd")
        var isShowAd = false

        class NewUserConfigBean {
            var downloadTimes = 0
            var openTimes = 0
        }
    }

    companion object {
        private const val AD_POSITION_TYPE_STATIC = 1
        private const val AD_POSITION_TYPE_CLICK = 2

        /**
         * Compares against the click type constant; checkShowAdByPosition tests the literal 2
         * instead of calling these helpers.
         */
        fun isClickAd(adPositionType: Int): Boolean {
            return adPositionType == AD_POSITION_TYPE_CLICK
        }

        fun isStaticAd(adPositionType: Int): Boolean {
            return adPositionType == AD_POSITION_TYPE_STATIC
        }
    }
}
