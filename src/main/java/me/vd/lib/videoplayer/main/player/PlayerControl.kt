/*
 * Declares the playback operations of a player wrapper. By default, seekTo resumes playback after
 * seeking unless resume is false.
 */
package me.vd.lib.videoplayer.main.player

import android.view.Surface
import me.vd.lib.videoplayer.main.player.model.MediaFileInfo

interface PlayerControl {
  fun start()

  fun setSurface(surface: Surface)

  fun setDataSource(info: MediaFileInfo)

  fun seekTo(millis: Long, resume: Boolean = true)

  fun refresh()

  fun pause()

  fun release()

  fun isPlaying(): Boolean

  fun duration(): Long

  fun currentPosition(): Long
}
