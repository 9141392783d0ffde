/*
 * Lists the media that are downloading and those already downloaded, and keeps that list in step
 * with events from the download engine. onCreate reads the launch flag, registers the activity as
 * a download listener, sets up the adapter and the time-label divider, then loads the list. Some
 * events (created, complete, deleted) rebuild mediaList from DownloadMediaHolder, while the rest
 * only redraw the current list. Progress events are throttled, and the listener stays registered
 * from onCreate until onDestroy.
 */
package video.downloaderbrowser.app.home.search.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.vd.lib.appintro.AppIntroActivity
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.listener.DownloadStateListener
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.DensityUtils
import me.vd.lib.vdutils.utils.TimeFormatUtils
import me.dt.util.toast.ToastUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.businessmodule.DownloadMediaHolder
import video.downloaderbrowser.app.home.search.download.adapter.MediaListAdapter
import video.downloaderbrowser.app.widget.decoration.DividerDecoration
import video.downloaderbrowser.app.widget.decoration.provider.ItemLabelProvider
import video.downloaderbrowser.app.widget.toast.FileTipView

class DownloadActivity : BaseActivity(), View.OnClickListener, DownloadStateListener {

    private var fromWebView = false
    private val mediaList: ArrayList<MediaModel> = arrayListOf()
    private var adapter: MediaListAdapter? = null
    /**
     * Time of the last refresh caused by a progress event. It starts at 0, so the first progress
     * event always refreshes.
     */
    private var lastUpdateTime = 0L

    /**
     * Minimum gap in milliseconds between progress-driven refreshes.
     */
    private var refreshIntervalMs = 1500

    companion object {

        /**
         * Intent extra keys, shared by the launcher and onCreate.
         */
        var fromWebViewKey = "DownloadActivity.from_web_view"
        var showAdKey = "EXTRA_SHOW_AD"

        /**
         * Always passes false for showAd, so the ad extra is written as false, not left out.
         */
        fun start(context: Context, fromWebView: Boolean) {
            startWithAdFlag(context, fromWebView, false)
        }

        /**
         * A null showAd leaves the ad extra out of the intent. SINGLE_TOP reuses an instance
         * already at the top of the task instead of stacking a new one.
         */
        private fun startWithAdFlag(context: Context, fromWebView: Boolean, showAd: Boolean?) {
            Intent(context, DownloadActivity::class.java)
                    .apply {
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(fromWebViewKey, fromWebView)
                        if (showAd != null) {
                            putExtra(showAdKey, showAd)
                        }
                        context.startActivity(this)
                    }
        }

    }

    /**
     * Shows the empty panel, whose text opens the app intro, when mediaList has no items, and
     * otherwise shows the content panel. The click listener is set again each time the empty state
     * shows, replacing the earlier one.
     */
    private fun updateEmptyState(activity: DownloadActivity) {
        if (activity.mediaList.isEmpty()) {
            activity.findViewById<LinearLayout>(R.id.vgEmpty)
                    .apply {
                        visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.tv_file_empty_download).setOnClickListener {
                            AppIntroActivity.startActivity(activity)
                        }
                    }

            activity.findViewById<LinearLayout>(R.id.vgContent).also {
                it.visibility = View.GONE
            }
        } else {
            activity.findViewById<LinearLayout>(R.id.vgEmpty).also {
                it.visibility = View.GONE
            }
            activity.findViewById<LinearLayout>(R.id.vgContent).also {
                it.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        // Defaults to false when the extra is absent.
        fromWebView = intent.getBooleanExtra(fromWebViewKey, false)
        // Events may arrive before the adapter exists, so the refresh paths reach the adapter only
        // through null-safe calls.
        DownloadCallbacks.registerDownloadTaskListener(this)

        findViewById<ImageView>(R.id.ivClose).let {
            it.setOnClickListener(this)
        }

        // The adapter gets the same mediaList instance that reloadMediaList fills.
        adapter = MediaListAdapter(
                mediaList,
                this@DownloadActivity
        )
        adapter?.apply {
            multiSelect = true
        }.also {
            findViewById<RecyclerView>(R.id.recyclerView).apply {
                layoutManager = LinearLayoutManager(this@DownloadActivity, LinearLayoutManager.VERTICAL, false)
                adapter = this@DownloadActivity.adapter
            }
        }

        // Runs the lookup inside runCatching, so a position outside the list gives an empty label
        // instead of an exception.
        DividerDecoration.DividerDecorationBuilder(object : ItemLabelProvider {
            override fun getLabel(position: Int): String {
                val data = kotlin.runCatching { mediaList[position] }.getOrNull() ?: return ""
                return TimeFormatUtils.getFileTimeFormat(
                        this@DownloadActivity,
                        data.mediaCreateTime!!
                )
            }
        }).decoration.let { dividerDecoration ->
            dividerDecoration.dividerHeight = DensityUtils.dip2px(this, 31f)
            // Stores the label color, then copies the stored value onto the label paint right
            // away.
            DividerDecoration.setLabelColor(dividerDecoration, ContextCompat.getColor(this, R.color.color_999999))
            DividerDecoration.getLabelPaint(dividerDecoration).color = DividerDecoration.getLabelColor(dividerDecoration)

            DividerDecoration.setLabelSize(dividerDecoration, DensityUtils.dip2px(this, 16f))
            // The size is stored as whole pixels and turned into a Float for the paint.
            DividerDecoration.getLabelPaint(dividerDecoration).textSize = DividerDecoration.getLabelSize(dividerDecoration).toFloat()
            DividerDecoration.setLabelPadding(dividerDecoration, DensityUtils.dip2px(this, 16f))
            dividerDecoration.dividerColor = ContextCompat.getColor(this, R.color.color_main_bg)
            DividerDecoration.getDividerPaint(dividerDecoration).color = dividerDecoration.dividerColor

            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerDecoration)
        }

        refreshAll()
    }

    /**
     * Both steps go through runOnUiThread, so they run in this order whether they are called on
     * the main thread or posted from another thread.
     */
    private fun refreshAll() {
        reloadMediaList()
        refreshAdapter()
    }

    // 在主线程刷新页面
    private fun refreshAdapter() {
        // Download callbacks can come from other threads, so adapter and view work is moved onto
        // the main thread.
        runOnUiThread {
            adapter?.replaceAll(mediaList)
            adapter?.notifyDataSetChanged()

            updateEmptyState(this@DownloadActivity)

        }
    }

    // 更新数据源
    private fun reloadMediaList() {
        // mediaList is changed only on the main thread, so it is never changed while the adapter
        // is reading it.
        runOnUiThread {
            with(mediaList) {
                clear()
                // Downloading items come before completed ones, and a null result from the holder
                // is treated as an empty list.
                addAll(DownloadMediaHolder.getDownloadingMedia() ?: emptyList())
                addAll(DownloadMediaHolder.getCompletedMedia() ?: emptyList())
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            vid.videodownloader.free.R.id.ivClose -> {
                // 关闭
                onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DownloadCallbacks.unregisterDownloadTaskListener(this)
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * A new task changes which media exist, so the list is rebuilt before it is redrawn.
     */
    override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) {
        refreshAll()
    }

    /**
     * A status change only, so the current list is redrawn without reloading it.
     */
    override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadWaiting url = ${downloadTask?.downloadUrl}")
        refreshAdapter()
    }

    override fun onDownloadStart(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadStart url = ${downloadTask?.downloadUrl}")
        refreshAdapter()
    }

    // 每 1.5 秒刷新一次页面
    override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadProgressUpdate url = ${downloadTask?.downloadUrl}")
        val now = System.currentTimeMillis()
        // With a 1500 ms gap and the last refresh at 0, an event at 1000 is skipped, and one at
        // 1600 refreshes and sets lastUpdateTime to 1600.
        if (now - lastUpdateTime >= refreshIntervalMs) {
            refreshAdapter()
            lastUpdateTime = now
        }
    }

    override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadPaused url = ${downloadTask?.downloadUrl}")
        refreshAdapter()
    }

    override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadComplete url = ${downloadTask?.downloadUrl}")
        // A completed task moves from the downloading group to the completed group, so the list is
        // rebuilt. The success tip is then shown with the application context.
        refreshAll()
        runOnUiThread {
            ToastUtils.showMsg(
                    FileTipView(VDApplication.get()).applyStyle(
                            FileTipView.TipStyle.SUCCESS
                    )
            )
        }
    }

    override fun onDownloadFailed(downloadTask: AbstractDownloadTask?, taskIdToClear: Int, taskPathToClear: String, throwable: Throwable) {
        GLog.d("onDownloadFailed url = ${downloadTask?.downloadUrl}")
        // The list is only redrawn, not rebuilt, before the failure tip is shown.
        refreshAdapter()
        runOnUiThread {
            ToastUtils.showMsg(
                    FileTipView(VDApplication.get()).applyStyle(
                            FileTipView.TipStyle.FAILED
                    )
            )
        }
    }

    override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadDeleted url = ${downloadTask?.downloadUrl}")
        // A deleted task must leave the list, so the list is rebuilt.
        refreshAll()
    }

    override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) {
        GLog.d("onDownloadInvalid url = ${downloadTask?.downloadUrl}")
        // Only the current list is redrawn.
        refreshAdapter()
    }

}
