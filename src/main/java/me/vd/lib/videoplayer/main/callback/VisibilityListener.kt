package me.vd.lib.videoplayer.main.callback

/**
 * 可视性监听器
 */
interface VisibilityListener {
  /**
   * 可视性改变
   * @param visible 当前可视性
   */
  fun onVisibilityChanged(visible: Boolean)
}
