/*
 * Pictures tab, type 2: loads pictures through MediaManager or shows the list already loaded, and
 * opens a menu popup from the menu icon.
 */
package me.vd.lib.file.manager.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.widget.popupWindow.HomeMenuPopup

open class PictureListFragment (inSelect: Boolean = false)  : BaseFileFragment(inSelect ) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setBackgroundColor(0x228877)
        requireView().findViewById<ImageView>(R.id.iv_menu).setOnClickListener {
            val popup = HomeMenuPopup(activity!!)
            popup.show(it)
        }
    }

    final override fun loadData() {
        // If getLoadState(1) is false a picture load is started and the list fills in through
        // onLoadPictureFinished; otherwise the current list is shown at once.
        if (!MediaManager.instance.getLoadState(1)) {
            MediaManager.instance.startLoadPicture(activity as AppCompatActivity)
        } else {
            updateAdapter()
        }
    }

    final override fun getType(): Int {
        return 2
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
