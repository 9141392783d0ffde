/*
 * Adds the previous, next and zoom actions to PlaybackControl for the overlay buttons.
 */
package me.vd.lib.videoplayer.main.controller.controls.callback

import me.vd.lib.videoplayer.main.callback.PlaybackControl

interface ControlsCallback : PlaybackControl {

    fun onPrevious()

    fun onNext()

    fun onZoomOut()

    fun onZoomIn()
}
