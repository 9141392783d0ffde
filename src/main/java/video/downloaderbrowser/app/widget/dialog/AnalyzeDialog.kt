/*
 * Shows the dialog_analyze layout in a dialog that stays open on outside touches; the centred
 * position, full width, wrap-content height and back-key closing come from BaseFragmentDialog's
 * defaults.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.LayoutInflater
import android.view.View
import video.downloaderbrowser.app.R

class AnalyzeDialog : BaseFragmentDialog() {
    override fun createContentView(): View {
        return LayoutInflater.from(context).inflate(R.layout.dialog_analyze, null)
    }

    override fun isCanceledOnTouchOutside(): Boolean {
        return false
    }

    private var viewCache: HashMap<Any, Any>? = null
    override fun clearCachedViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }
}
