/*
 * Holds a value range and its percent form, so that a drag fraction can be turned into a bounded
 * progress value and percent. The no-argument constructor leaves every field at 0 and ranged
 * false.
 */
package me.vd.lib.videoplayer.main.callback.model

import me.vd.lib.videoplayer.util.TimeFormatter

class ProgressState {
  var progress = 0f
  var percent = 0
  var ranged = false
  private var minValue = 0f
  private var maxValue = 0f
  private var currentValue = 0f
  private var minPercent = 0
  var maxPercent = 0
  private var currentPercent = 0

  constructor() {
    ranged = false
  }

  /**
   * When minValue is negative, all three values are shifted up by -minValue before being scaled by
   * 100, so minPercent becomes 0; for example, -1, 1 and 0 give 0, 200 and 100.
   */
  constructor(minValue: Float, maxValue: Float, progressValue: Float) {
    ranged = true
    this.minValue = minValue
    this.maxValue = maxValue
    currentValue = progressValue
    if (this.minValue < 0) {
      val minus = 0 - this.minValue
      this.minPercent += ((this.minValue + minus) * 100f).toInt()
      this.maxPercent += ((this.maxValue + minus) * 100f).toInt()
      this.currentPercent += ((this.currentValue + minus) * 100f).toInt()
    } else {
      this.minPercent += (this.minValue * 100f).toInt()
      this.maxPercent += (this.maxValue * 100f).toInt()
      this.currentPercent += (this.currentValue * 100f).toInt()
    }
  }

  /**
   * @param fraction 进度增量
   */
  fun setFraction(fraction: Float) {
    // The fraction is scaled by maxValue and maxPercent rather than by the span, so a fraction of
    // 0.1 with maxPercent 200 adds 20 to currentPercent.
    progress = TimeFormatter.clamp(
        currentValue + fraction * maxValue,
        maxValue,
        minValue)
    percent = TimeFormatter.clamp(
        currentPercent.toFloat() + fraction * maxPercent,
        maxPercent.toFloat(),
        minPercent.toFloat()).toInt()
  }

}
