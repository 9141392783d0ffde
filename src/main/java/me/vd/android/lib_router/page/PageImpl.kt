/*
 * Maps page names to activity classes and launches them from the currently resumed activity.
 * injectPool fills the pool and starts lifecycle tracking, so it must run first. Every open
 * overload ends in openPageForResult, which looks up the class and starts it from PageObserver's
 * top activity.
 */
package me.vd.android.lib_router.page

import android.app.Activity
import android.app.Application
import android.content.Intent
import kotlin.LazyThreadSafetyMode
import me.vd.android.lib_router.VDUrl

class PageImpl : IPage {
    // 默认 requestCode
    private var DEFAULT_REQUEST_CODE: Int = 0;

    // page pool
    private var pagePool: PagePool? = null
    // page observer
    private val pageObserver = PageObserver()

    companion object {
        val INSTANCE: PageImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            return@lazy PageImpl()
        }
    }

    override fun injectPool(pagePools: PagePool, app: Application) {
        pagePools.registerPages()
        pagePool = pagePools
        // register observe
        app.registerActivityLifecycleCallbacks(pageObserver)
    }

    override fun openPage(pageName: String) {
        this.openPage(pageName, null)
    }

    override fun openPageForResult(pageName: String, requestCode: Int) {
        this.openPageForResult(pageName, null, requestCode)
    }

    override fun openPage(pageName: String, param: PageParam?) {
        this.openPageForResult(pageName, param, DEFAULT_REQUEST_CODE)
    }

    /**
     * 根据链接跳转
     */
    override fun openPageByUri(pageUri: String?) {
        if (pageUri == null) {
            return;
        }
        val url = VDUrl(pageUri)
        // Links that are not page routes are ignored; the link's params are passed on as the
        // page's parameters.
        if (url.isPageRouter) {
            this.openPage(url.routerName, PageParam.Builder().put(url.params).create())
        }
    }

    /**
     * 跳转到指定页面
     */
    override fun openPageForResult(pageName: String, param: PageParam?, requestCode: Int) {
        val alterPage = findPage(pageName) ?: return
        // A null top activity (nothing resumed yet, or already collected) drops the request
        // silently.
        pageObserver.getTopActivity()?.let {
            val intent = Intent(it, alterPage)
            param?.param?.let { param -> intent.putExtras(param) };
            it.startActivityForResult(intent, requestCode)
        }
    }

    override fun getTopActivity(): Activity? {
        return pageObserver.getTopActivity()
    }

    // find class for page name
    private fun findPage(pageName: String?): Class<out Activity>? {
        // Null or empty names and a missing pool both yield null, so the open call does nothing.
        if (pageName.isNullOrEmpty()) {
            return null
        }
        return pagePool?.getPageClass(pageName)
    }
}
