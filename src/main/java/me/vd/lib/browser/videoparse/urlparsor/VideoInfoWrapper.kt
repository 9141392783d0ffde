/*
 * Pairs a cover image URL with a list of VideoInfo entries; either may be null.
 */
package me.vd.lib.browser.videoparse.urlparsor

data class VideoInfoWrapper(val videoImgUrl: String?, val videoInfos: MutableList<VideoInfo>?) {

    override fun toString(): String {
        return "VideoInfoWrapper(videoImgUrl=$videoImgUrl, videoInfos=$videoInfos)"
    }
}
