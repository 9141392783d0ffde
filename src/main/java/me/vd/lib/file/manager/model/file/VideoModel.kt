/*
 * MediaModel for videos, with type "video", play time, cover path and an HLS flag. Its init block
 * runs after the base initializers, so the type replaces "unknown".
 */
package me.vd.lib.file.manager.model.file

class VideoModel : MediaModel() {
	// 视频的播放时长
	var videoPlayTime: Long = 0

	// 视频的封面文件路径
	var videoThumbPath = ""

	var isHLSVideo = false

	init {
		mediaType = "video"
	}

	override fun toString(): String {
		val builder = StringBuilder()
		builder.append(super.toString())
		builder.append("videoPlayTime = ")
		builder.append(videoPlayTime)
		builder.append(" \n")
		builder.append("videoThumbPath = ")
		builder.append(videoThumbPath)
		builder.append(" \n")
		return builder.toString()
	}
}
