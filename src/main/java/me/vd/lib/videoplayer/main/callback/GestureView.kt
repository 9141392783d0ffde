/*
 * Gives gesture handling a context, volume and brightness setters, and start and end progress
 * ranges.
 */
package me.vd.lib.videoplayer.main.callback

import android.content.Context
import me.vd.lib.videoplayer.main.callback.model.ProgressState

interface GestureView {
  val context: Context

  fun setVolume(volume: Float)

  fun setBrightness(brightness: Float)

  val startRange: ProgressState

  val endRange: ProgressState
}
