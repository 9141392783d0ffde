/*
 * MediaModel for audio files: sets mediaType to "audio" when built and adds the play time to the
 * inherited string dump.
 */
package me.vd.lib.file.manager.model.file

class AudioModel : MediaModel() {
	// 音频的播放时长
	var audioPlayTime: Long = 0

	init {
		mediaType = "audio"
	}

	override fun toString(): String {
		val builder = StringBuilder()
		builder.append(super.toString())
		builder.append("audioPlayTime = ")
		builder.append(audioPlayTime)
		builder.append(" \n")
		return builder.toString()
	}

}
