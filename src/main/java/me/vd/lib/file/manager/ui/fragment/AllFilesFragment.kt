/*
 * A list fragment that, on its first load, starts audio, picture and video loading through the
 * shared MediaManager singleton, and on later loads only refreshes the adapter. It passes its
 * select flag and list type to BaseFileFragment and reports type 0.
 */
package me.vd.lib.file.manager.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager

open class AllFilesFragment(inSelect: Boolean = false,type: Int = FileListFragment.COMMON_FILELIST) : BaseFileFragment(inSelect,type) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, so the view the base class built is already in place.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setBackgroundColor(0x445522)
    }

    final override fun getType(): Int {
        return 0
    }

    // Loads all media kinds the first time, otherwise just refreshes the list
    final override fun loadData() {
        // The check reads MediaManager's shared state, not this fragment's, so loading is skipped
        // even for a new instance once that state is set.
        if (!MediaManager.instance.getLoadState(3)) {
            // activity is cast to AppCompatActivity, which throws if the fragment has no host or a
            // different host type.
            MediaManager.instance.startLoadAudio(activity as AppCompatActivity)
            MediaManager.instance.startLoadPicture(activity as AppCompatActivity)
            MediaManager.instance.startLoadVideo(activity as AppCompatActivity)
        }else{
            updateAdapter()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
