/*
 * Shows a list whose data comes from MediaManager's video loading and tints the list background
 * once the view exists. loadData asks MediaManager to start loading videos while getLoadState(0)
 * is false, and otherwise rebuilds the adapter from the data already loaded.
 */
package me.vd.lib.file.manager.ui.fragment

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager

open class VideoListFragment(inSelect: Boolean = false) : BaseFileFragment(inSelect) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setBackgroundColor(0x887722.toInt())
    }

    override fun loadData() {
        if (!MediaManager.instance.getLoadState(0)) {
            // The host must be an AppCompatActivity, or this cast fails.
            MediaManager.instance.startLoadVideo(activity as AppCompatActivity)
        } else {
            updateAdapter()
        }
    }

    override fun getType() = 1

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
