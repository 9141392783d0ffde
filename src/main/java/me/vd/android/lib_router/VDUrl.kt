/*
 * Parses a router url once, at construction, into scheme, host, path and query parameters. The
 * IRouterUrl checks then compare those parts with fixed constants, exactly and case-sensitively.
 */
package me.vd.android.lib_router

import android.net.Uri
import java.net.URLDecoder

class VDUrl(val url:String) : IRouterUrl {
    override val isRouter: Boolean
        get() = ROUTER_SCHEME == scheme

    override val isTaskRouter: Boolean
        get() = TASK_HOST == host

    override val isPageRouter: Boolean
        get() = PAGE_HOST == host

    override val params: HashMap<String, String>
        get() = paramMap

    /**
     * Drops one leading slash, so a path of /Test_Router/task2 gives Test_Router/task2.
     */
    override val routerName: String
        get() {
            var name = rawRouterName
            if (name.startsWith("/")) {
                name = name.substring(1)
            }
            return name
        }

    /**
     * Settable only inside this class, which never sets them, so callers see them as fixed.
     */
    companion object {
        var ROUTER_SCHEME = "VDMaster"
            private set
        var TASK_HOST = "task.me"
            private set
        var PAGE_HOST = "page.me"
            private set
    }

    private var scheme = ""
    private var host = ""
    private var rawRouterName = ""
    private var paramMap = HashMap<String, String>()

    init {
        // The url is parsed as given and each part is percent-decoded once, so an encoded '&', '='
        // or '?' inside a value stays part of that value.
        val uri = Uri.parse(url)
        scheme = if (uri.scheme != null) uri.scheme!! else ""
        host = if (uri.host != null) uri.host!! else ""
        rawRouterName = if (uri.path != null) uri.path!! else ""
        // A repeated key keeps the first value Uri reports for it, and a null value becomes the
        // empty string.
        for (key in uri.queryParameterNames) {
            paramMap[key] = if (uri.getQueryParameter(key) != null) uri.getQueryParameter(key)!! else ""
        }
    }
}
