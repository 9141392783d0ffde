package me.vd.lib.file.manager.model.file

class PictureModel : MediaModel() {
	// 缩略图路径
	var thumbPath: String? = ""
	// 图片宽
	var width: Int? = 0
	// 图片高
	var height: Int? = 0

	/**
	 * Runs after the base class initializers, so it replaces the "unknown" default.
	 */
	init {
		mediaType = "picture"
	}

	override fun toString(): String {
		val builder = StringBuilder()
		builder.append(super.toString())
		builder.append("thumbPath = ")
		builder.append(thumbPath)
		builder.append(" \n")
		builder.append("width = ")
		builder.append(width)
		builder.append(" \n")
		builder.append("height = ")
		builder.append(height)
		builder.append(" \n")
		return builder.toString()
	}
}
