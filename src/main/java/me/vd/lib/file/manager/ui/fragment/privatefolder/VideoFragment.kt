/*
 * Shows the private folder's videos. Both loaders read the cached file list from
 * PrivateFolderManager on the IO dispatcher and keep entries whose mediaType is "video". They then
 * return to the main thread to fill the adapter and show or hide the vgEmpty layout. loadData
 * fills the adapter only when it has no data yet, while reloadData always replaces its contents.
 */
package me.vd.lib.file.manager.ui.fragment.privatefolder

import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.log.glog.GLog

class VideoFragment: BasePrivateFragment() {

    override fun loadData() {
        GlobalScope.launch {
            var list: List<PrivateFile>? = null
            withContext(Dispatchers.IO) {
                try {
                    // Any exception is logged and leaves list null, so the main-thread step adds
                    // nothing to the adapter.
                    list = PrivateFolderManager.instant.getCacheList()
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }

            withContext(Dispatchers.Main) {
                // Only fill the adapter from the cache when it has no data yet
                val mData = adapter?.dataList
                if (mData.isNullOrEmpty()) {
                    list?.let {
                        // The match is exact and case-sensitive, so "Video" would be dropped.
                        val videos = it.filter { p -> p.mediaType == "video" }
                        adapter?.clear()
                        adapter?.addAll(videos)
                    }
                }

                if (mData.isNullOrEmpty()) {
                    // view? makes this a no-op if the fragment's view has already been destroyed when
                    // this runs.
                    view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.GONE
                }
            }
        }
    }

    override fun reloadData() {
        // Only the cache read moves to IO, and the adapter updates after it run on Main.
        GlobalScope.launch(Dispatchers.Main) {
            val list = withContext(Dispatchers.IO) { PrivateFolderManager.instant.getCacheList() }
            val mData = list?.filter { it.mediaType == "video" }
            // A null list leaves the adapter untouched, but an empty filtered list still clears
            // it.
            mData?.let {
                adapter?.clear()
                adapter?.addAll(it)
            }
            // Null and empty both show vgEmpty.
            if (mData.isNullOrEmpty()) {
                // view? makes this a no-op once the view is gone, as in loadData.
                view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.GONE
            }
        }
    }

    override fun getFragmentTag(): Int {
        return 1
    }
}
