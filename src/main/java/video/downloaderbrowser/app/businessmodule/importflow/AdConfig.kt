/*
 * Keeps the current country code and reads import-flow settings from app config: whether to show
 * the ad, whether the country is "id" or "in", and the import URL.
 */
package video.downloaderbrowser.app.businessmodule.importflow

import java.util.Locale
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.language.LanguageManager

class AdConfig {
    companion object {
        /**
         * Starts empty, and while it is empty isIndonesianRegion returns false.
         */
        var countryCode: String = ""

        fun shouldShowAd(): Boolean {
            return VDApplication.getAppConfig().importFlowConfig.showAd
        }

        fun isIndonesianRegion(): Boolean {
            return countryCode.equals("id", true) || countryCode.equals(
                "in",
                true
            )
        }

        // The configured URL is a format template: language, then the country code twice.
        fun buildImportUrl(): String {
            // A null configured URL becomes an empty template, so the method returns an empty
            // string.
            return String.format(
                Locale.getDefault(),
                VDApplication.getAppConfig().importFlowConfig.url ?: "",
                LanguageManager.instance.getSelectedLanguage(),
                countryCode, countryCode
            )
        }
    }
}
