/*
 * Fills the private-folder list for tag 0 from PrivateFolderManager's cached list, fetching on an
 * IO thread and touching the adapter and empty view on the main thread. loadData fills the adapter
 * only when it is still empty, so a recreated view keeps its rows. reloadData, which the base
 * class calls on delete and move events, replaces the rows whenever a list comes back. Both show
 * vgEmpty when the list is null or empty.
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

class AllFragment() : BasePrivateFragment() {

    override fun loadData() {
        // GlobalScope is not tied to the fragment, so the view may be gone by the time loading
        // ends; view?. below tolerates that.
        GlobalScope.launch {
            // Stays null if getCacheList throws, so the adapter gets an empty list and the empty
            // view shows.
            var list: List<PrivateFile>? = null
            withContext(Dispatchers.IO) {
                try {
                    list = PrivateFolderManager.instant.getCacheList()
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }
            withContext(Dispatchers.Main) {
                // Only fill the adapter when it holds no data yet
                if (adapter?.dataList.isNullOrEmpty()) {
                    adapter?.clear()
                    adapter?.addAll(list ?: emptyList())
                }
                val vgEmpty = view?.findViewById<LinearLayout>(R.id.vgEmpty)
                if (list?.isNotEmpty() == true) {
                    vgEmpty?.visibility = View.GONE
                } else {
                    vgEmpty?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Unlike loadData, exceptions from getCacheList are not caught here. A null result leaves the
     * current rows in place but still shows the empty view.
     */
    override fun reloadData() {
        GlobalScope.launch(Dispatchers.Main) {
            val list = withContext(Dispatchers.IO) {
                PrivateFolderManager.instant.getCacheList()
            }
            list?.let {
                adapter?.clear()
                adapter?.addAll(it)
            }
            val vgEmpty = view?.findViewById<LinearLayout>(R.id.vgEmpty)
            if (list?.isNotEmpty() == true) {
                vgEmpty?.visibility = View.GONE
            } else {
                vgEmpty?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The base class passes this tag to PrivateFolderManager.getSelectedFile.
     */
    override fun getFragmentTag() = 0

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
