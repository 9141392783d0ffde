package me.vd.lib.videoplayer.main.callback.model

class TimeRange {
  var durationMillis = 0L
  var durationPercent = 0
  var ranged = false
  var origin = 0L
  var minMillis = 0L
  var maxMillis = 0L
  var minPercent = 0
  var maxPercent = 0
  var currentPercent = 0
  var currentMillis = 0L

  constructor() {
    ranged = false
  }

  /**
   * origin (the minimum) is always 0 here, so the negative branch never runs. The percent fields
   * end up as 0, maxMillis*100 and currentMillis*100, and the Int conversion can wrap for large
   * millis.
   */
  constructor(maxMillis: Long, currentMillis: Long) {
    ranged = true
    origin = 0
    this.maxMillis = maxMillis
    this.currentMillis = currentMillis
    if (this.origin < 0L) {
      val minus = 0 - this.origin
      this.minPercent += ((this.origin + minus) * 100).toInt()
      this.maxPercent += ((this.maxMillis + minus) * 100).toInt()
      this.currentPercent += ((this.currentMillis + minus) * 100).toInt()
    } else {
      this.minPercent += (this.origin * 100).toInt()
      this.maxPercent += (this.maxMillis * 100).toInt()
      this.currentPercent += (this.currentMillis * 100).toInt()
    }
  }
}
