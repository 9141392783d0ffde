/*
 * Base for a name-to-activity registry: subclasses call registerPage inside registerPages, and a
 * repeated name keeps the last class registered.
 */
package me.vd.android.lib_router.page

import android.app.Activity

abstract class PagePool {
    var mPageMap = HashMap<String, Class<out Activity>>()

    // register pages abstract method
    abstract fun registerPages()

    protected fun registerPage(pageName: String, pageClass: Class<out Activity>) {
        this.mPageMap[pageName] = pageClass
    }

    fun getPageClass(pageName: String): Class<out Activity>? {
        return mPageMap[pageName]
    }
}
