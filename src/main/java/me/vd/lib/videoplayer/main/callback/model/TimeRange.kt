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

  constructor() {
    ranged = false
  }

  /**
   * origin is always 0 here, so the negative branch never runs. The percent fields end up as 0,
   * minMillis*100 and maxMillis*100, and the Int conversion can wrap for large millis.
   */
  constructor(minMillis: Long, maxMillis: Long) {
    ranged = true
    origin = 0
    this.minMillis = minMillis
    this.maxMillis = maxMillis
    if (this.origin < 0L) {
      val minus = 0 - this.origin
      this.minPercent += ((this.origin + minus) * 100).toInt()
      this.maxPercent += ((this.minMillis + minus) * 100).toInt()
      this.currentPercent += ((this.maxMillis + minus) * 100).toInt()
    } else {
      this.minPercent += (this.origin * 100).toInt()
      this.maxPercent += (this.minMillis * 100).toInt()
      this.currentPercent += (this.maxMillis * 100).toInt()
    }
  }
}
