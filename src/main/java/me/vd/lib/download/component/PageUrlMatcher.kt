package me.vd.lib.download.component

/**
 * 页面URL匹配器
 */
interface PageUrlMatcher {

    /**
     * 检查webview加载的page中的url是否属于想要匹配的url
     */
    fun checkIsMyPageUrl(pageUrl: String): Boolean

    /**
     * 根据页面URL返回对应的下载URL
     */
    fun updateDownloadUrl(pageUrl: String): String
}
