/*
 * Maps a setting row's type code to the string resource ids for its title and content text. Both
 * getters are recomputed on each read, so changing itemType changes both.
 */
package video.downloaderbrowser.app.model.setting

import video.downloaderbrowser.app.R

class SettingItem(var itemType: Int) {

    val itemTitle: Int
        get() = when (itemType) {
            SETTING_ITEM_TYPE_DOWNLOAD_DIR -> R.string.setting_download_location
            SETTING_ITEM_TYPE_PRIVACY_POLICY -> R.string.setting_privacy_policy
            else -> 0
        }

    val itemContent: Int
        get() = when (itemType) {
            // The download-location row has no fixed content string, and unknown types give 0 for
            // both title and content.
            SETTING_ITEM_TYPE_DOWNLOAD_DIR -> 0
            SETTING_ITEM_TYPE_PRIVACY_POLICY -> R.string.setting_click_to_view
            else -> 0
        }

    companion object {

        //ui type
        const val SETTING_ITEM_TYPE_DOWNLOAD_DIR = 0
        const val SETTING_ITEM_TYPE_PRIVACY_POLICY = 1

        //url
        const val PRIVACY_URL = "https://privacy.example/guide/PrivacyPolicy"
    }
}
