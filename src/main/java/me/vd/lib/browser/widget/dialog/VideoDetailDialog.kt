/*
 * Bottom dialog that lists the video variants found on a web page in a two-column grid, with the
 * website, a cover image and the selected video's name. createContentView builds the views and the
 * VideoInfoAdapter, then refreshViews fills the adapter from videoInfos and selects the first
 * entry. changeData replaces the website, list and cover, then refreshes again. A selection in the
 * adapter updates the name label and is forwarded to selectEventListener, rename edits the
 * selected entry's name, and the download button only notifies listener.
 */
package me.vd.lib.browser.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.imageloader.ImageLoader
import me.vd.lib.browser.R
import me.vd.lib.browser.util.RecyclerDecorations
import me.vd.lib.browser.videoparse.urlparsor.VideoInfo
import me.vd.lib.browser.videoparse.urlparsor.VideoInfoWrapper
import me.vd.lib.ui.widget.dialog.BottomFragmentDailog
import me.vd.lib.vdutils.utils.DensityUtils

class VideoDetailDialog(var website: String, var videoInfos: List<VideoInfo>, var videoImgUrl: String?, val mContext: Context) : BottomFragmentDailog(), View.OnClickListener {

    /**
     * Shows the selected video's name; both a grid selection and a rename update it.
     */
    internal var nameView: TextView? = null
    private var websiteView: TextView? = null
    private var coverImage: ImageView? = null

    /**
     * Stays null until createContentView runs.
     */
    internal var adapter: VideoInfoAdapter? = null
    /**
     * Called with no arguments, and only when a video is selected and the list is not empty.
     */
    var listener: OnDownloadClickListener? = null
    var selectEventListener: OnVideoSelectListener? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvDownloadCancel -> dismiss()
            // Needs a selected entry and a non-empty list; otherwise the click does nothing.
            R.id.tv_rename -> if (adapter != null && adapter!!.selectlocalVideoInfo != null && videoInfos.isNotEmpty()) {
                val view = LayoutInflater.from(getContext()).inflate(R.layout.lib_web_dialog_input, null)
                val text = view.findViewById<EditText>(R.id.etInput)
                text.setText(adapter!!.selectlocalVideoInfo!!.videoName)
                AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.rename))
                        .setView(view)
                        .setNegativeButton(mContext.getString(R.string.cancel), DismissClickListener)
                        .setPositiveButton(mContext.getString(R.string.rename),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, i: Int) {
                                        // The typed text is stored on the selected entry as-is,
                                        // even when empty, and is mirrored in the name label. The
                                        // grid itself is only redrawn if notifyListChanged is
                                        // called.
                                        adapter!!.selectlocalVideoInfo!!.videoName = text.text.toString()
                                        if (nameView != null) {
                                            nameView!!.text = adapter!!.selectlocalVideoInfo!!.videoName
                                        }
                                        di?.dismiss()
                                    }
                                })
                        .create().show()
            }
            // Same guard as rename, so no download callback fires without a selection.
            R.id.btn_fast_download -> if (adapter != null && adapter!!.selectlocalVideoInfo != null && videoInfos.isNotEmpty()) {
                if (listener != null) {
                    listener!!.onDownloadClick()
                }
            }
        }
    }

    override fun createContentView(): View {
        val contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_video_info_detail, null)
        nameView = contentView.findViewById(R.id.tvDialogContent)
        websiteView = contentView.findViewById(R.id.tv_website)
        coverImage = contentView.findViewById(R.id.iv_video_cover)
        contentView.findViewById<View>(R.id.btn_fast_download)
                .setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_rename).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tvDownloadCancel).setOnClickListener(this)

        val rvVideoInfo = contentView.findViewById<View>(R.id.rv_video_info) as RecyclerView

        rvVideoInfo.layoutManager = GridLayoutManager(rvVideoInfo.context, 2)
        // Created without data; refreshViews below supplies the list.
        adapter = VideoInfoAdapter(null, rvVideoInfo.context)
        adapter!!.selectedListener = object : VideoInfoAdapter.OnItemSelectedListener {

            override fun onItemSelected(videoInfo: VideoInfo) {
                if (nameView != null) {
                    nameView!!.text = videoInfo.videoName
                }
                if (selectEventListener != null) {
                    selectEventListener!!.onVideoSelect(videoInfo)
                }
            }
        }

        // White spacing is set to 8dp between columns and 16dp between rows, converted to pixels
        // for the current screen.
        RecyclerDecorations.addHorizonDecorationToRecyclerView(rvVideoInfo, ContextCompat.getColor(getContext()!!, R.color.white), DensityUtils.dp2px(getContext(), 8f))
        RecyclerDecorations.addVertialDecorationToRecyclerView(rvVideoInfo, ContextCompat.getColor(getContext()!!, R.color.white), DensityUtils.dp2px(getContext(), 16f))
        rvVideoInfo.adapter = adapter
        // Runs last, because refreshViews dereferences adapter and websiteView, which are assigned
        // above.
        refreshViews()
        return contentView
    }

    /**
     * Rebinds every item, for example after a rename. It does nothing before the content view
     * exists.
     */
    fun notifyListChanged() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * A null list becomes an empty one, so the grid is cleared and nothing is selected. This must
     * be called after createContentView, because refreshViews dereferences the adapter.
     */
    fun changeData(website: String, videoInfoWrapper: VideoInfoWrapper) {
        this.website = website
        this.videoInfos = videoInfoWrapper.videoInfos ?: arrayListOf()
        this.videoImgUrl = videoInfoWrapper.videoImgUrl
        refreshViews()
    }


    /**
     * Replaces the adapter's contents with videoInfos and selects the first entry. For example,
     * three entries give three grid cells with the first one selected.
     */
    private fun refreshViews() {
        val __adapter = adapter!!
        __adapter.clear()
        __adapter.addAll(videoInfos)
        if (!videoInfos.isEmpty()) {
            __adapter.selectVideo(videoInfos[0])
        }
        // A null cover URL skips loading and leaves whatever image the view already shows.
        if (videoImgUrl != null) {
            
            ImageLoader.load(mContext, videoImgUrl, coverImage, null)
        }
        websiteView!!.text = website
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Shared by every rename dialog's cancel button; it closes that dialog without changing any
     * name.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
        }

    }

    interface OnVideoSelectListener {
        fun onVideoSelect(videoInfo: VideoInfo)
    }

    interface OnDownloadClickListener {
        fun onDownloadClick()
    }
}
