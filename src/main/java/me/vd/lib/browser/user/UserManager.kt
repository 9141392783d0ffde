package me.vd.lib.browser.user

import kotlin.LazyThreadSafetyMode

import me.vd.lib.browser.base.BrowserManager

/**
 * @Despciption 用于管理当前user的数据
 */
class UserManager {
    /**
     * Always read live from BrowserManager, so it follows user switches there.
     */
    val currentUserId: Long
        get() = BrowserManager.instance.userId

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
