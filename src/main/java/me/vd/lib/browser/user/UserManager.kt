package me.vd.lib.browser.user

import kotlin.LazyThreadSafetyMode

import me.vd.lib.browser.base.WebViewManager

/**
 * @Despciption 用于管理当前user的数据
 */
class UserManager {
    /**
     * Always read live from WebViewManager, so it follows user switches there.
     */
    val currentUserId: Long
        get() = WebViewManager.instance.userId

    companion object {
        /**
         * SYNCHRONIZED means one instance even when first reached from several threads at once.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UserManager()
        }

        fun getInstance(): UserManager = lazyInstance.value
    }

}
