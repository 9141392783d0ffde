/*
 * Contract for the page router: opening registered activities by name or link, optionally for a
 * result, once a page pool and the application have been injected.
 */
package me.vd.android.lib_router.page

import android.app.Activity
import android.app.Application

interface IPage {
    fun openPage(pageName: String)
    fun openPage(pageName: String, param: PageParam?)
    fun openPageForResult(pageName: String, requestCode: Int)
    fun openPageForResult(pageName: String, param: PageParam?, requestCode: Int)
    fun injectPool(pagePools: PagePool, app: Application);
    fun getTopActivity(): Activity?
    fun openPageByUri(pageUri: String?)
}
