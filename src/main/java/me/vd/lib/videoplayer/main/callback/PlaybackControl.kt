package me.vd.lib.videoplayer.main.callback

/**
 * Start, pause and seek commands passed from the controls to playback.
 */
interface PlaybackControl {
  /**
   * 开启播放
   */
  fun start()

  /**
   * 停止播放
   */
  fun pause()

  /**
   * 跳转进度
   * @param msec 要跳转到的时间进度
   */
  fun seekTo(msec: Long)
}
