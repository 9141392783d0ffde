/*
 * Builds each dialog window from hooks a subclass supplies: createContentView gives the view, and
 * the open getters choose touch-outside cancelling, gravity, height, window animation and back-key
 * handling. onCreateDialog reads every hook once while building the dialog, so later changes to
 * their results don't reach a window already built. The isShown flag is set by show(manager, tag)
 * and cleared by dismiss and onDetach; it turns a second show into a no-op and decides whether the
 * inner Dialog's dismiss goes through the fragment. The width always matches the parent, and the
 * transparent background lets the content view's own background shape the dialog.
 */
package video.downloaderbrowser.app.widget.dialog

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
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import video.downloaderbrowser.app.R

abstract class BaseFragmentDialog : DialogFragment() {

    private var isShown = false

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the fragment present its content inside the Dialog from onCreateDialog instead of
        // adding a view to the host layout.
        setShowsDialog(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = createContentView()
        val dialog = object : Dialog(context!!, R.style.DefaultFragmentDialog) {
            override fun dismiss() {
                // If a direct dismiss on the Dialog (for example a touch outside) only closed the
                // window, the fragment would stay added. So while the dialog is shown, the call
                // goes through the fragment's dismiss instead; once the screen's state is saved
                // (a rotation), only the window closes and the fragment stays for the new screen.
                if (this@BaseFragmentDialog.isShown && !this@BaseFragmentDialog.isStateSaved) {
                    this@BaseFragmentDialog.dismiss()
                } else {
                    super.dismiss()
                }
            }
        }
        // The no-title feature must be requested before setContentView, because Android throws if
        // content is already set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
        dialog.setOnKeyListener(keyListener)
        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.gravity = getGravity()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = getWindowHeight()
        window.attributes = layoutParams
        // -1 means the style's own animation is kept; BottomFragmentDailog returns
        // R.style.AnimBottomDialog, which replaces it.
        if (getWindowAnimations() != -1) {
            window.attributes.windowAnimations = getWindowAnimations()
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    abstract fun createContentView(): View?

    open fun isCanceledOnTouchOutside(): Boolean {
        return true
    }

    open fun getWindowHeight(): Int {
        return WindowManager.LayoutParams.WRAP_CONTENT
    }

    open fun getGravity(): Int {
        return Gravity.CENTER
    }

    open fun getWindowAnimations(): Int {
        return -1
    }

    open fun isCancelableOnBack(): Boolean {
        return true
    }

    /**
     * Consumes every back-key event, so the Dialog's own back handling never runs and
     * isCancelableOnBack alone decides whether it closes; other keys return false and get default
     * handling.
     */
    private val keyListener = object : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isCancelableOnBack()) {
                    dismiss()
                }
                true
            } else {
                false
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (!isShown) {
            super.show(manager, tag)
            isShown = true
        }
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        return if (!isShown) {
            super.show(transaction, tag)
        } else 0

    }

    /**
     * Clearing the flag first makes the inner Dialog's dismiss, which super.dismiss reaches, take
     * its super branch instead of calling back here.
     */
    override fun dismiss() {
        isShown = false
        super.dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        isShown = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    private var viewCache: HashMap<Any, Any>? = null
    open fun clearCachedViews() {
        viewCache?.clear()
    }
}
