/*
 * Compound view showing the combined speed and overall progress of all downloads. It subscribes
 * one listener to download callbacks while attached to a window and removes it on detach, so
 * updates arrive only while it sits in a view hierarchy. Each handled event redraws from the
 * shared download manager's totals rather than from the event's task, so the order of events does
 * not matter.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserBaseHelper
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.listener.DownloadStateListener
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.ui.widget.CircleProgressView
import me.vd.lib.vdutils.utils.FileSizeUtil

class DownloadSpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    private var speedText : TextView
    private var progressView : CircleProgressView

    init {
        // Inflates into this frame, which is both parent and returned root, so the child views are
        // looked up from it.
        val root = View.inflate(context, R.layout.view_download_progress,this)
        speedText = root.findViewById(R.id.tvDownloadSpeed)
        progressView = root.findViewById(R.id.circleProgressView)
    }



    private fun setProgress(progress: Int) {
        progressView.progress = progress
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow, which uses the same listener object.
        DownloadCallbacks.registerDownloadTaskListener(downloadListener)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        DownloadCallbacks.unregisterDownloadTaskListener(downloadListener)
    }

    /**
     * Every handler except waiting and invalid refreshes the whole display; those two leave it
     * unchanged.
     */
    private val downloadListener = object: DownloadStateListener {
        override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadStart(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) {
        }

        override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
            // The page is notified only when both the task and its origin page URL are non-null;
            // the display refreshes in either case.
            downloadTask?.origPageUrl?.let {
                BrowserBaseHelper.onDownloadComplete(context,it)
            }

            updateSpeed()
        }

        override fun onDownloadFailed(
            downloadTask: AbstractDownloadTask?,
            taskIdToClear: Int,
            taskPathToClear: String?,
            e: Throwable?
        ) {
            updateSpeed()
        }

        override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) {
        }

    }

    /**
     * Reads the manager's aggregate state: with an active task it shows the speed formatted as a
     * size plus "/s" and the total progress; otherwise it hides and clears the text and resets
     * progress to 0.
     */
    private fun updateSpeed() {
        val manager = BrowserDownloadManager.getInstance()
        if (manager.hasDownloadingTask()) {
            val totalSpeed = manager.totalDownloadSpeed
            val speedStr =FileSizeUtil.formatFileSizeForN(totalSpeed.toLong())
            speedText.text = "$speedStr/s"
            setProgress(manager.totalDownloadPregress)
            speedText.visibility = View.VISIBLE
        } else {
            speedText.visibility = View.GONE
            setProgress(0)
            speedText.text = ""
        }
    }
}
