/*
 * Callbacks through which a player reports preparation, start, pause, seek, video size changes and
 * completion.
 */
package me.vd.lib.videoplayer.main.player.listener

import me.vd.lib.videoplayer.main.player.model.MediaFileInfo

interface PlayerListener {
  fun onStart()

  fun onPrepared(info: MediaFileInfo)

  fun onSeek()

  fun onVideoSizeChanged(info: MediaFileInfo)

  fun onPause()

  fun onCompletion()
}
