/*
 * Wraps one MediaPlayer, which is created on the first setSurface or setDataSource call. Playback
 * calls act only when a surface is set and asynchronous preparation has finished. setSurface and
 * onPrepared both call start, so playback begins once both have happened, in either order. Events
 * go to the optional PlayerListener, and after completion the next start rewinds to 0.
 */
package me.vd.lib.videoplayer.main.player

import android.media.MediaPlayer
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Surface
import me.vd.lib.videoplayer.util.TimeFormatter
import me.vd.lib.videoplayer.main.player.listener.PlayerListener
import me.vd.lib.videoplayer.main.player.model.MediaFileInfo

class MediaPlayerWrapper(private val listener: PlayerListener?) :
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    PlayerControl {
  private var player: MediaPlayer? = null
  private var surface: Surface? = null
  private var prepared = false
  private var completed = false
  /**
   * pause sets this whenever the player is ready, so refresh resumes playback only if the last
   * pause stopped active playback.
   */
  private var wasPlaying = false
  private var fileInfo = MediaFileInfo()

  private fun isReady(): Boolean {
    return surface != null && prepared
  }

  private fun initPlayer() {
    if (player != null) return
    player = MediaPlayer()
    try {
      with(player) {
        this?.setScreenOnWhilePlaying(true)
        this?.isLooping = false
        this?.setOnVideoSizeChangedListener(this@MediaPlayerWrapper)
        this?.setOnCompletionListener(this@MediaPlayerWrapper)
        this?.setOnPreparedListener(this@MediaPlayerWrapper)
      }
      // prepared is still false for a newly created player, so this start call returns without
      // playing.
      start()
    } catch (ignored: Exception) {
    }
  }

  override fun setSurface(surface: Surface) {
    this.surface = surface
    initPlayer()
    player?.setSurface(this.surface)
    start()
  }

  override fun setDataSource(info: MediaFileInfo) {
    fileInfo = info
    initPlayer()
    // The player is reset for every source, so a second one set during a pending prepare
    // replaces the first.
    prepared = false
    player?.reset()
    try {
      player?.setDataSource(fileInfo.filePath)
      // An exception here is caught and ignored. prepared then stays false, so start, seek and the
      // getters do nothing or return 0.
      player?.prepareAsync()
    } catch (e: Exception) {
    }
  }

  override fun onPrepared(mp: MediaPlayer) {
    prepared = true
    listener?.onPrepared(fileInfo)
    start()
  }

  override fun onCompletion(mp: MediaPlayer) {
    /* 只处理第一次完成回调 */
    if (!completed) {
      completed = true
      // This keeps the position at the end after playback finishes. completed makes the next start
      // seek to 0 before it plays.
      player?.seekTo(duration().toInt())
      listener?.onCompletion()
    }
  }

  override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
    fileInfo.apply {
      this.width = width
      this.height = height
    }
    listener?.onVideoSizeChanged(fileInfo)
  }

  override fun start() {
    if (!isReady()) return
    if (player?.isPlaying == true) return
    if (completed) {
      completed = false
      player?.seekTo(0)
    }
    player?.start()
    listener?.onStart()
  }

  override fun seekTo(millis: Long, resume: Boolean) {
    if (!isReady()) return
    if (SDK_INT >= Build.VERSION_CODES.O) {
      player?.seekTo(millis, MediaPlayer.SEEK_CLOSEST)
    } else {
      player?.seekTo(millis.toInt())
    }
    listener?.onSeek()
    // Seeking to or past the duration marks playback complete and skips the resume. For example, a
    // duration of 60000 with millis of 60000 does not restart playback. Seeking earlier clears
    // completed, so the next start does not rewind.
    completed = millis >= duration()
    if (resume && completed.not()) {
      player?.start()
      listener?.onStart()
    }
  }

  override fun refresh() {
    if (!isReady()) return
    // This seeks to the current position and resumes only if wasPlaying was recorded as true.
    seekTo((player?.currentPosition ?: 0).toLong(), wasPlaying)
  }

  override fun pause() {
    if (!isReady()) return
    wasPlaying = player?.isPlaying == true
    if (!wasPlaying) return
    player?.pause()
    listener?.onPause()
  }

  override fun release() {
    player?.release()
  }

  override fun isPlaying(): Boolean {
    return if (isReady()) player?.isPlaying == true else false
  }

  override fun duration(): Long {
    return if (isReady()) player?.duration?.toLong() ?: 0 else 0
  }

  override fun currentPosition(): Long {
    return if (isReady())
      // The current position is passed with the player's duration as max. When the player is not
      // ready, 0 is returned.
      TimeFormatter.clampPosition(
          duration = (player?.currentPosition ?: 0).toLong(),
          max = player?.duration?.toLong() ?: 0)
    else 0
  }
}
