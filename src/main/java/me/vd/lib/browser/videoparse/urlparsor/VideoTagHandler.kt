/*
 * Contract for a handler that turns a VideoTagInfo into VideoInfo results and reports sizes
 * through VideoSizeListener.
 */
package me.vd.lib.browser.videoparse.urlparsor

interface VideoTagHandler {

    fun getHandlerName(): String

    fun handleVideoTag(tagInfo: VideoTagInfo, listener: VideoSizeListener): List<VideoInfo>?

    fun isByUserClick(): Boolean

    interface VideoSizeListener {
        fun onVideoSizeParsed(videoInfo: VideoInfo)
    }
}
