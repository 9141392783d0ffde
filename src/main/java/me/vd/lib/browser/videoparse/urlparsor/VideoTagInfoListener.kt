/*
 * Callback that is handed a VideoTagInfo once one has been obtained.
 */
package me.vd.lib.browser.videoparse.urlparsor

interface VideoTagInfoListener {
    fun onVideoTagInfoGet(videoTagInfo: VideoTagInfo)
}
