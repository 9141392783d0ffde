/*
 * Combines playback control and gesture view callbacks with touch start and end notifications for
 * the player's touch controller.
 */
package me.vd.lib.videoplayer.main.controller.touch.listener

import me.vd.lib.videoplayer.main.callback.GestureView
import me.vd.lib.videoplayer.main.callback.PlaybackControl

interface TouchGestureListener : PlaybackControl, GestureView {
    /**
     * 播放器控制手势监听
     */

    fun onTouchStart()

    fun onTouchEnd()


}
