/*
 * Describes a parsed router address: its name, its query parameters, and whether its scheme and
 * host mark it as a task or page route.
 */
package me.vd.android.lib_router

/**
VDMaster://task.me/Test_Router/task2?id=123
scheme          host      router_name      params

VDMaster://page.me/Test_Router/MainActivity?age=26
 */
interface IRouterUrl {
    val routerName: String
    val params: HashMap<String, String>
    val isRouter: Boolean
    val isTaskRouter: Boolean
    val isPageRouter: Boolean
}
