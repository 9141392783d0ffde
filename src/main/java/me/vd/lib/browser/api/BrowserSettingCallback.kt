package me.vd.lib.browser.api

import java.util.Locale

/**
 * Supplies the host-side values the browser asks for: locale, user id and site lists.
 */
interface BrowserSettingCallback {
    // 获取语言
    fun onGetLanguageLocale(): Locale

    // 获取用户id
    fun onGetUserId(): Long

    // 获取成人网页列表
    fun onGetAdultWebSites(): List<String>

    // 获取推荐网站列表
    fun onGetRecommendWebSites(): List<WebSiteModel>
}
