/*
 * Calling init only writes a debug log line; nothing else is started.
 */
package video.downloaderbrowser.app.businessmodule.ad

import me.vd.lib.log.glog.GLog

/**
 * Starts the ad SDK. This build has no ad SDK: nothing is loaded and no ad is shown.
 */
object AdLoaderHolder {
    @JvmStatic
    fun init() {
        GLog.d("ads: no ad SDK, no ad is loaded")
    }
}
