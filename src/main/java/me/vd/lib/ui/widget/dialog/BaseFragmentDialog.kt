/*
 * Gives subclasses a DialogFragment whose content view they supply and whose window they shape
 * through open hooks for outside-touch cancel, animation, width, height, gravity and back-key
 * handling. onCreateDialog builds a Dialog in the chosen style, installs the content view and key
 * listener, then writes the window layout attributes. A showing flag is set by both show overloads
 * and cleared by dismiss and onDetach, so repeated show calls do nothing until the dialog is
 * dismissed or detached.
 */
package me.vd.lib.ui.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import me.vd.lib.ui.widget.R
import me.dt.util.screen.ScreenUtils

abstract class BaseFragmentDialog : DialogFragment() {
    open fun getCanceledOnTouchOutside(): Boolean = true
    /**
     * The value -1 means no override: onCreateDialog sets windowAnimations only when this differs
     * from -1, so otherwise the dialog style's own animation stays.
     */
    open fun getWindowAnimations(): Int = -1
    /**
     * Positive values are a fraction of screen width capped at 1, so 0.8 on a 1080-pixel screen
     * gives 864 and 1.5 gives 1080; -1 and any other non-positive value give MATCH_PARENT, and -2
     * gives WRAP_CONTENT.
     */
    open fun getScreenWidthPercent(): Float = -1f
    open fun getScreenHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT
    open fun getWindowGravity(): Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    /**
     * Decides whether the back key dismisses the dialog; the key listener consumes the back key
     * whatever this returns.
     */
    open fun onKeyDismiss() = true


    private var dialog: Dialog? = null
    private var showing = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowsDialog(true)
    }


    abstract fun createContentView(): View

    open fun getDialogStyle() = R.style.lib_widget_DefaultFragmentDialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = createContentView()
        if (needReCreateDialog || dialog == null) {
            dialog = Dialog(context, getDialogStyle()).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)//去除dialog中的标题栏
                setContentView(view)
                setCanceledOnTouchOutside(getCanceledOnTouchOutside())
                setOnKeyListener(keyListener)

                window!!.run {
                    attributes = attributes.apply {
                        gravity = getWindowGravity()
                        val screenWidthPercent = getScreenWidthPercent()
                        if (screenWidthPercent > 0) {
                            width = (ScreenUtils.getScreenWidth(activity!!) * screenWidthPercent.coerceAtMost(1f)).toInt()
                        } else if (screenWidthPercent == -1f) {
                            width = ViewGroup.LayoutParams.MATCH_PARENT
                        } else if (screenWidthPercent == -2f) {
                            width = ViewGroup.LayoutParams.WRAP_CONTENT
                        } else {
                            width = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        height = getScreenHeight()
                    }
                    if (getWindowAnimations() != -1) attributes.windowAnimations = getWindowAnimations()
                    // A transparent window background leaves only the content view's own drawing
                    // visible.
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }
        }

        return dialog!!
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun dismiss() {
        showing = false
        super.dismiss()
    }


    override fun onDetach() {
        showing = false
        super.onDetach()
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        // A repeat call while already showing returns 0 without adding the fragment to the
        // transaction.
        if (showing) return 0
        showing = true
        return super.show(transaction, tag)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (showing) return
        showing = true
        super.show(manager, tag)
    }


    private val keyListener = DialogInterface.OnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onKeyDismiss()) {
                dismiss()
            }
            // Returning true consumes the back key, so the dialog's default cancel on back does
            // not also run.
            return@OnKeyListener true
        }
        false
    }

    /**
     * When true, which is the default, each onCreateDialog builds a new Dialog; when false the
     * cached dialog is returned if one exists.
     */
    var needReCreateDialog = true

}
