/*
 * Makes a view visible and hides it with GONE 2 seconds later, using a main-looper handler. A
 * click on the view calls toggle(true), which hides it at once and tells the listeners. show()
 * also notifies the listeners, but toggle(false) shows the view without telling them. The visible
 * field is written here but never read.
 */
package me.vd.lib.videoplayer.main.controls

import android.os.Handler
import android.os.Looper
import android.view.View
import me.vd.lib.videoplayer.main.controls.api.ControlsVisibility
import me.vd.lib.videoplayer.main.callback.VisibilityListener

class AutoHideController(private val view: View) : ControlsVisibility {

  private var visible = false
  var handler = Handler(Looper.getMainLooper())
  private val hideDelayMillis = 2000L
  /**
   * updateVisibility removes this runnable before posting it again, so only one hide is ever
   * pending and each show restarts the 2-second timer.
   */
  var hideRunnable = Runnable { view.visibility = View.GONE }
  val listeners = mutableListOf<VisibilityListener>()

  init {
    // A click on the controls always hides them immediately, whatever their current state.
    view.setOnClickListener {
      toggle(true)
    }
  }

  /**
   * Null listeners are skipped, and a listener added twice is notified twice. The method returns
   * this so that calls can be chained.
   */
  fun addListener(listener: VisibilityListener?): AutoHideController {
    listener?.let {
      listeners += listener
    }
    return this
  }

  private fun notifyListeners(flag: Boolean) {
    listeners.forEach {
      it.onVisibilityChanged(flag)
    }
  }

  private fun updateVisibility(visible: Boolean) {
    if (visible) {
      view.visibility = View.VISIBLE
      /* 移除所有改变可视性的回调 */
      handler.removeCallbacks(hideRunnable)
      handler.postDelayed(hideRunnable, hideDelayMillis)
    } else {
      /* 移除所有改变可视性的回调 */
      handler.removeCallbacks(hideRunnable)
      view.visibility = View.GONE
    }
  }

  override fun show() {
    visible = true
    updateVisibility(visible)
    notifyListeners(visible)
  }

  override fun toggle(visible: Boolean) {
    if (visible) {
      /* 如果当前可视，则立刻隐藏 */
      this.visible = false
      updateVisibility(this.visible)
      notifyListeners(this.visible)
    } else {
      /* 否则总是显示且不执行回调 */
      updateVisibility(true)
    }
  }

}
