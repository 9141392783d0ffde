/*
 * Base record for one media file, with defaults that make an unfilled instance usable: empty id,
 * name, path and album, type "unknown", and zero time and size. Subclasses set mediaType in their
 * init blocks, and MediaFileOperations reads that value to choose the share MIME type.
 */
package me.vd.lib.file.manager.model.file

open class MediaModel {
	//媒体文件唯一标识
	var mediaId: String = ""

	//文件类型
	var mediaType: String? = "unknown"

	//创建时间
	var mediaCreateTime: Long? = 0

	//文件大小
	var mediaSize: Long? = 0

	//媒体文件名称
	var mediaName: String? = ""

	//文件路径
	var mediaLocalPath: String? = ""

	// 文件 相册分类,一般为文件夹名
	var mediaAlbum: String = ""

	/**
	 * Writes one "name = value" line per field; a null field prints as "null". Subclasses append
	 * their own fields after this text.
	 */
	override fun toString(): String {
		val builder = StringBuilder()
		builder.append("mediaId = ")
		builder.append(mediaId)
		builder.append(" \n")
		builder.append("mediaType = ")
		builder.append(mediaType)
		builder.append(" \n")
		builder.append("mediaCreateTime = ")
		builder.append(mediaCreateTime)
		builder.append(" \n")
		builder.append("mediaSize = ")
		builder.append(mediaSize)
		builder.append(" \n")
		builder.append("mediaName = ")
		builder.append(mediaName)
		builder.append(" \n")
		builder.append("mediaLocalPath = ")
		builder.append(mediaLocalPath)
		builder.append(" \n")
		builder.append("mediaAlbum = ")
		builder.append(mediaAlbum)
		builder.append(" \n")
		return builder.toString()
	}
}
