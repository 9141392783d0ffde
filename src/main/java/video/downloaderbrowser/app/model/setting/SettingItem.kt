package video.downloaderbrowser.app.model.setting

import video.downloaderbrowser.app.R

class SettingItem(var itemType: Int) {

    /**
     * Returns 0 for an unknown itemType, so callers must treat 0 as "no title" rather than pass it
     * on as a string resource.
     */
    val itemTitle: Int
        get() = when (itemType) {
            ITEM_TYPE_DOWNLOAD_LOCATION -> R.string.setting_download_location
            ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY -> R.string.setting_privacy_policy
            else -> 0
        }

    val itemContent: Int
        get() = when (itemType) {
            // The download location row has no fixed content string; 0 means none.
            ITEM_TYPE_DOWNLOAD_LOCATION -> 0
            ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY -> R.string.setting_click_to_view
            else -> 0
        }

    companion object {

        //ui type
        const val ITEM_TYPE_DOWNLOAD_LOCATION = 0
        const val ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY = 1

        //url
        const val PRIVACY_URL = "https://privacy.example/guide/PrivacyPolicy"
    }
}
