package me.vd.lib.browser.api.tiktok

import androidx.appcompat.app.AppCompatActivity

/**
 * Keeps the activity it was created with. Instances come from
 * BrowserLibApi.createTikTokVideoParseUtil.
 */
abstract class TikTokParser(val context: AppCompatActivity, val isInputByUser: Boolean) {
    abstract fun parseTikTokVideoUrl(url: String, isShareLink: Boolean)
}
