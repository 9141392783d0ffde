/*
 * Places subclass dialogs at the bottom of the screen with the AnimBottomDialog window animation.
 */
package me.vd.lib.ui.widget.dialog

import android.view.Gravity
import me.vd.lib.ui.widget.R

abstract class BottomFragmentDailog : BaseFragmentDialog() {
    override fun getWindowGravity() = Gravity.BOTTOM
    override fun getWindowAnimations() = R.style.lib_widget_AnimBottomDialog
}
