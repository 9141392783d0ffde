package me.vd.lib.browser.api.tiktok

import androidx.appcompat.app.AppCompatActivity

/**
 * Base for what createTikTokVideoParseUtil returns; subclasses read the activity and input flag
 * through these getters.
 */
abstract class TikTokParser(private val context: AppCompatActivity, private val isInputByUser: Boolean) {
    fun getContext(): AppCompatActivity = context
    fun isInputByUser(): Boolean = isInputByUser

    abstract fun parseTikTokVideoUrl(url: String, isShareLink: Boolean)
}
