/*
 * Defines the contract for a site-specific video parser: URL checks that pick the parser, a parse
 * call that returns video info, and a listener for later updates.
 */
package me.vd.lib.browser.videoparse.urlparsor.parsor

import me.vd.lib.browser.model.video.MultiVideoInfo

interface VideoParser {
    interface VideoInfoUpdateListener {
        fun onVideoInfoUpdate(multiVideoInfo: MultiVideoInfo)
    }
    fun parseVideoUrl(
        pageUrl: String,
        videoInfoUrl: String,
        listener: VideoInfoUpdateListener?
    ): MultiVideoInfo?

    fun checkPageUrl(pageUrl: String): Boolean

    fun checkVideoUrl(videoInfoUrl: String): Boolean
}
