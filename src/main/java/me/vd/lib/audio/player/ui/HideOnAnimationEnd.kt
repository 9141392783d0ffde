/*
 * Animation listener that hides the given AudioView by setting it to GONE when the animation ends;
 * start and repeat events do nothing.
 */
package me.vd.lib.audio.player.ui

import android.view.View
import android.view.animation.Animation

/**
 * Hide [AudioView] once the close animation ends.
 */
class HideOnAnimationEnd(private val audioView: AudioView) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation) {
        audioView.visibility = View.GONE
    }
}
