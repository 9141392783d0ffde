/*
 * A plain Dialog that shows a loading indicator in a transparent window with the background dimmed
 * to half, plus an optional caption. The style given at construction picks the indicator:
 * STYLE_UPLOAD shows an ImageView filled by ImageLoader with the loading drawable and hides the
 * ProgressBar, while STYLE_LOADING shows the ProgressBar instead.
 */
package me.vd.lib.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import me.dt.imageloader.ImageLoader
import me.vd.lib.ui.widget.R

class LoadingDialog(context: Context, var style: LoadingStyle = LoadingStyle.STYLE_LOADING) :
    Dialog(context) {
    private val contentView: View =
        LayoutInflater.from(context).inflate(R.layout.lib_widget_dialog_loading, null)
    private val contentText: TextView?

    init {
        // Has to come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        contentText = contentView.findViewById(R.id.tv_loading_content)
        setContentView(contentView)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setDimAmount(0.5f)//背景透明度
        when (style) {
            LoadingStyle.STYLE_UPLOAD -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                ImageLoader.load(context, R.drawable.lib_widget_loading, findViewById<ImageView>(R.id.ivLoading), null)
            }

            else -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }


    }

    fun setLoadingContent(content: String) {
        if (content.isEmpty()) {
            // An empty string hides the caption instead of leaving an empty TextView taking space.
            contentText!!.visibility = View.GONE
        } else {
            contentText!!.visibility = View.VISIBLE
            contentText!!.text = content
        }
    }

    enum class LoadingStyle {
        STYLE_UPLOAD,
        STYLE_LOADING
    }
}
