/*
 * Shows a small loading indicator in a fragment dialog: an image loaded through ImageLoader for
 * the upload style, or a progress bar for any other style, with an optional text label. The view
 * is inflated and configured once, at construction, from the given context and style, and
 * createContentView returns that same view. Changing style later has no effect, because it is read
 * only in init. setLoadingContent changes the label afterwards, and an instance re-created from
 * saved state dismisses itself at once.
 */
package me.vd.lib.browser.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import me.dt.imageloader.ImageLoader
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.R
import me.vd.lib.ui.widget.dialog.BaseFragmentDialog

/**
 * 加载对话框
 */
class LoadingDialogFragment(context: Context, var style: LoadingStyle = LoadingStyle.STYLE_LOADING) : BaseFragmentDialog() {

    /**
     * Inflated with a null parent, so the root gets no layout params from its parent; init sets
     * them.
     */
    private val rootView: View = LayoutInflater.from(context)
            .inflate(R.layout.lib_dialog_loading, null)

    /**
     * Looked up once in init; setLoadingContent relies on it being set.
     */
    private var contentText: TextView? = null

    /**
     * Used by the system to re-create the dialog after a rotation. Nothing waits on that copy to
     * close it, so it closes at once (onCreate).
     */
    constructor() : this(BrowserManager.instance.context!!)


    init {
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView!!.layoutParams = lp
        contentText = rootView.findViewById(R.id.tv_loading_content)
        // Only STYLE_UPLOAD shows the image view and hides the progress bar; STYLE_LOADING falls
        // to the else branch.
        when (style) {
            LoadingStyle.STYLE_UPLOAD -> {
                run {
                    rootView.findViewById<ImageView>(R.id.ivLoading).visibility = View.VISIBLE
                    rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    ImageLoader.load(context, R.drawable.loading, rootView.findViewById<ImageView>(R.id.ivLoading), null)
                }
            }
            else -> run {
                rootView.findViewById<ImageView>(R.id.ivLoading).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means this is a re-created instance. Turning off showsDialog before
        // dismiss keeps it from being shown as a dialog.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    /**
     * An empty string hides the label, while a string such as "Please wait" shows it with that
     * text.
     */
    fun setLoadingContent(content: String) {
        if (content.isEmpty()) {
            contentText!!.visibility = View.GONE
        } else {
            contentText!!.visibility = View.VISIBLE
            contentText!!.text = content
        }
    }

    /**
     * Returns the single view built at construction, so every call yields the same instance.
     */
    override fun createContentView(): View {
        return rootView!!
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val window = getDialog()?.getWindow()
        window?.setBackgroundDrawable(null)
        window?.setDimAmount(0.0F)
        super.show(manager, tag)
    }


    override fun getScreenWidthPercent(): Float {
        return -2.0f
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    enum class LoadingStyle {
        STYLE_UPLOAD, STYLE_LOADING
    }


}
