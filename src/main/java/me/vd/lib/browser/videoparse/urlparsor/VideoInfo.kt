/*
 * Holds one video's URL, name, quality level and byte size; only the name and size can change
 * after construction.
 */
package me.vd.lib.browser.videoparse.urlparsor

data class VideoInfo(
    val videoUrl: String?,
    var videoName: String?,
    val videoDefinition: VideoDefinitionType?,
    var videoSize: Long) {

    override fun toString(): String {
        return "LocalVideoInfo(videoUrl=$videoUrl, videoName=$videoName, videoDefinition=$videoDefinition, videoSize=$videoSize)"
    }


}
