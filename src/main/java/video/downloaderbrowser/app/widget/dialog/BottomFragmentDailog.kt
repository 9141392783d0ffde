/*
 * Abstract base for dialogs anchored to the screen's bottom edge with the AnimBottomDialog window
 * animation; content, height and cancel rules come from subclasses or BaseFragmentDialog's
 * defaults.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.Gravity
import video.downloaderbrowser.app.R

abstract class BottomFragmentDailog : BaseFragmentDialog() {

    private var viewCache: HashMap<Any, Any>? = null
    override fun clearCachedViews() {
        viewCache?.clear()
    }

    override
    fun getWindowAnimations(): Int {
        return R.style.AnimBottomDialog
    }

    override fun getGravity(): Int {
        return Gravity.BOTTOM
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }
}
