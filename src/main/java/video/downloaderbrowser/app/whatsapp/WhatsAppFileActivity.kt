/*
 * Shows the image and video files found in the WhatsApp storage folders as a list, with a back
 * button, a button that opens WhatsApp and a help popup. Loading runs on every resume and on each
 * swipe-to-refresh through getWhatsAppFiles, which scans the folders on the IO dispatcher and
 * then, back on the main thread, replaces the activity's files field, switches between the empty
 * view and the list, and hands the new list to the adapter. The popup is created on first tap and
 * dropped in onPause, so the next tap builds a new one.
 */
package video.downloaderbrowser.app.whatsapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.dt.util.toast.ToastUtils
import vid.videodownloader.free.R
import video.downloaderbrowser.app.StoragePaths
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.widget.popup.WhatsAppGuidePopup

class WhatsAppFileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Replaced by a new list after each scan, so it is not always the same list object that was
     * given to the adapter in onCreate.
     */
    private var files: ArrayList<File> = ArrayList()
    private var adapter: WhatsAppFileAdapter? = null
    /**
     * Null until the help icon is first tapped, and reset to null whenever onPause dismisses a
     * showing popup.
     */
    private var popup: WhatsAppGuidePopup? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            R.id.vgOpenWhatsApp -> {
                // The event is logged before the launch is tried, so it is recorded even when
                // WhatsApp is missing.
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("open_whatsapp", null)
                // Any exception from the lookup or the launch ends in the not-installed toast
                // instead of a crash.
                try {
                    val intent = packageManager.getLaunchIntentForPackage("com.whatsapp")
                    startActivity(intent)
                } catch (e: Exception) {
                    ToastUtils.showMsg(
                        VDApplication.get(),
                        getString(R.string.whatsapp_error_not_install)
                    )
                }
            }
            R.id.ivWhatsAppQuestion -> {
                // Reuses the existing popup when there is one, so repeated taps do not stack new
                // popups.
                popup = popup ?: WhatsAppGuidePopup(this)
                popup!!.showAtLocation(v, Gravity.CENTER, 0, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp_file)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.vgOpenWhatsApp).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivWhatsAppQuestion).setOnClickListener(this)
        adapter = WhatsAppFileAdapter(files, this)
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv.adapter = adapter
        // A pull gesture reruns the same scan that onResume starts.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(RefreshListener(this))
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the work until the view's message queue runs it, after the current resume
        // pass, so the spinner is set on a view that is already in place.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post(object: Runnable {
            override fun run() {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                getWhatsAppFiles(this@WhatsAppFileActivity)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Dismissing and clearing here keeps a popup from staying open over a paused activity; the
        // next help tap creates a fresh one.
        if (popup != null && popup!!.isShowing) {
            popup!!.dismiss()
            popup = null
        }
    }

    /**
     * Holds only the activity and forwards each refresh to the shared loader.
     */
    private class RefreshListener(private val activity: WhatsAppFileActivity) :
        SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            getWhatsAppFiles(activity)
        }
    }

    /**
     * Named Launcher, so callers can write WhatsAppFileActivity.launch(context) or
     * WhatsAppFileActivity.Launcher.launch(context).
     */
    companion object Launcher {

        fun launch(context: Context) {
            context.startActivity(Intent(context, WhatsAppFileActivity::class.java))
        }

        // Collects the .mp4 and .jpg files of the WhatsApp folders off the main thread, then updates the list.
        fun getWhatsAppFiles(activity: WhatsAppFileActivity) {
            // Empties the current list before the scan starts; the finished scan then assigns a
            // different list to the field instead of filling this one.
            activity.files.clear()
            GlobalScope.launch(Dispatchers.Main) {
                val files: ArrayList<File> = withContext(Dispatchers.IO) {
                    val found = ArrayList<File>()
                    val whatsAppList = VDApplication.getAppConfig().whatsAppList
                    // With no configured folders it lists the storage root itself; otherwise each
                    // entry is appended directly to StoragePaths.prefix, with no separator added.
                    if (whatsAppList.isEmpty()) {
                        val parent = File(StoragePaths.root)
                        // listFiles returns null when the path is not a readable directory, so
                        // missing folders are skipped. Only the direct children are taken, not
                        // subfolders.
                        if (null != parent.listFiles()) {
                            found.addAll(parent.listFiles())
                        }
                    } else {
                        whatsAppList.forEach { path ->
                            val parent = File("${StoragePaths.prefix}$path")
                            if (null != parent.listFiles()) {
                                // A file that two configured entries both reach is added once per
                                // entry, so it can appear twice.
                                found.addAll(parent.listFiles())
                            }
                        }
                    }
                    val list = ArrayList<File>()
                    // Only names ending in .mp4, in any case, or in exactly lower-case .jpg are
                    // kept. For example, a.MP4 passes and a.JPG does not.
                    found.forEach { file ->
                        if (file.name.endsWith(".mp4", ignoreCase = true) || file.name.endsWith(
                                ".jpg"
                            )
                        ) {
                            list.add(file)
                        }
                    }
                    return@withContext ArrayList(list)
                }
                // From here on the block runs back on the main thread, because the coroutine was
                // launched on Dispatchers.Main. The spinner stops before the views are switched.
                activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                activity.files = files
                // An empty result shows the empty view and hides both the help icon and the list.
                // Any result shows the list and hides the empty view.
                if (getFiles(activity).isEmpty()) {
                    activity.findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.VISIBLE
                    activity.findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility =
                        View.GONE
                    activity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    activity.findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.GONE
                    activity.findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility =
                        View.VISIBLE
                    activity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
                // The adapter is null only before onCreate has created it, and in that case
                // nothing is rebuilt.
                getAdapter(activity)?.replaceAll(getFiles(activity))
            }
        }

        private fun getFiles(activity: WhatsAppFileActivity): ArrayList<File> {
            return activity.files
        }

        private fun getAdapter(activity: WhatsAppFileActivity): WhatsAppFileAdapter? {
            return activity.adapter
        }
    }
}
