/*
 * Static entry points to the task and page routers; the top activity is looked up through the page
 * router.
 */
package me.vd.android.lib_router

import me.vd.android.lib_router.page.PageImpl
import me.vd.android.lib_router.task.TaskImpl

class Router {
    companion object {
        fun task() = TaskImpl.INSTANCE

        fun page() = PageImpl.INSTANCE

        fun getTopActivity() = page().getTopActivity()
    }
}
