/*
 * Receives one notification when SwipeHost detects a downward swipe.
 */
package me.vd.lib.audio.player.ui.view

/**
 * 回调接口（主线程回调）
 */
interface SwipeCallback {
    fun onSwipeDown()
}
