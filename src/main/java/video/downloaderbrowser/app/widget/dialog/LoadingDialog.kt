/*
 * A plain framework dialog that shows a loading indicator with no title, no window background and
 * no dimming. The style passed at construction picks the indicator. STYLE_UPLOAD shows a drawable
 * loaded through the image loader, and any other style shows a standard progress bar. The
 * one-argument constructor uses STYLE_LOADING.
 */
package video.downloaderbrowser.app.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import me.dt.imageloader.ImageLoader
import video.downloaderbrowser.app.R

class LoadingDialog(context: Context, style: LoadingStyle) : Dialog(context) {
    /**
     * Inflated while properties initialize, before init runs, so init can find views inside it.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
    private val style: LoadingStyle
    private val contentText: TextView
    constructor(context: Context) : this(context, LoadingStyle.STYLE_LOADING) {}

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        contentText = rootView.findViewById(R.id.tv_loading_content)
        // setContentView must come before the dialog's findViewById calls below, because they
        // search the content view.
        setContentView(rootView)
        // A null background removes the default dialog frame, so only the layout draws.
        window?.setBackgroundDrawable(null)
        window?.setDimAmount(0f)
        this.style = style
        // Every style except STYLE_UPLOAD, which leaves STYLE_LOADING, falls to the progress-bar
        // branch.
        when (style) {
            LoadingStyle.STYLE_UPLOAD -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                ImageLoader.load(
                    context,
                    R.drawable.loading,
                    findViewById<ImageView>(R.id.ivLoading),
                    null
                )
            }

            else -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }


    enum class LoadingStyle {
        STYLE_UPLOAD, STYLE_LOADING
    }

}
