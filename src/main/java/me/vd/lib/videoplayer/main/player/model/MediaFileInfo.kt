/*
 * Holds a media file's path, name and video size. A height of 0 makes the aspect ratio infinite,
 * or NaN when width is 0 too.
 */
package me.vd.lib.videoplayer.main.player.model

data class MediaFileInfo(
  var filePath: String = "",
  var fileName: String = "",
  var width: Int = 0,
  var height: Int = 0
) {
  fun getAspectRatio() = width / height.toFloat()
}
