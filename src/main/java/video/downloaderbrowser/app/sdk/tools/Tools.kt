/*
 * Holds an init entry point that Java can call as Tools.init().
 */
package video.downloaderbrowser.app.sdk.tools

import kotlin.jvm.JvmStatic

class Tools {
    companion object {
        @JvmStatic
        fun init() {
        }
    }
}
