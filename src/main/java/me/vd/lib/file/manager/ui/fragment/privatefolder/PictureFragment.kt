/*
 * Shows the private folder's pictures by reading the cached private file list on the IO
 * dispatcher, keeping only entries whose mediaType is "picture", and handing them to the inherited
 * adapter on the main thread. loadData fills the adapter only while it has no data, whereas
 * reloadData always replaces its contents. Both then toggle the vgEmpty layout to match.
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

class PictureFragment : BasePrivateFragment() {

    override fun loadData() {
        GlobalScope.launch {
            var privateFiles: List<PrivateFile>? = null

            // If reading the cache throws, the message is logged and privateFiles stays null, so
            // the adapter is left untouched.
            withContext(Dispatchers.IO) {
                try {
                    privateFiles = PrivateFolderManager.instant.getCacheList()
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }

            withContext(Dispatchers.Main) {
                // Only fill the adapter when it holds no data yet
                val dataList = adapter?.dataList
                if (dataList.isNullOrEmpty()) {
                    if (privateFiles != null) {
                        // The match on "picture" is exact; a cache of three files with one
                        // "picture" entry yields a one-item list.
                        val list = privateFiles!!.filter { it.mediaType == "picture" }.toList()
                        adapter?.clear()
                        adapter?.addAll(list)
                    }
                }

                val vgEmpty = view?.findViewById<LinearLayout>(R.id.vgEmpty)
                if (!dataList.isNullOrEmpty()) {
                    vgEmpty?.visibility = View.GONE
                } else {
                    vgEmpty?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun reloadData() {
        GlobalScope.launch(Dispatchers.Main) {
            // A null cache result skips clear and addAll, leaving the adapter's old contents,
            // while the empty view is shown.
            val list = withContext(Dispatchers.IO) {
                PrivateFolderManager.instant.getCacheList()
            }?.filter { it.mediaType == "picture" }
                ?.toList()?.also {
                    adapter?.clear()
                    adapter?.addAll(it)
                }

            // view is null once the fragment's view is gone, and the safe calls then skip the
            // visibility change.
            val vgEmpty = view?.findViewById<LinearLayout>(R.id.vgEmpty)
            if (!list.isNullOrEmpty()) {
                vgEmpty?.visibility = View.GONE
            } else {
                vgEmpty?.visibility = View.VISIBLE
            }
        }
    }

    override fun getFragmentTag(): Int {
        return 2
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
