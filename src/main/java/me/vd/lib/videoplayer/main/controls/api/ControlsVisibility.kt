package me.vd.lib.videoplayer.main.controls.api

/**
 * Contract for showing or toggling the whole set of playback controls.
 */
interface ControlsVisibility {
  /**
   * 显示所有控制控件
   */
  fun show()

  /**
   * 切换所有控制控件的可视状态
   * @param visible 当前是否需要切换
   */
  fun toggle(visible: Boolean)
}
