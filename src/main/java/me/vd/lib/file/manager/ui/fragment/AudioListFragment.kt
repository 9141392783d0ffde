/*
 * An audio-only list fragment: on its first load it asks the shared MediaManager to start loading
 * audio, and on later loads only refreshes the adapter. It reports type 3 and passes only the
 * select flag to BaseFileFragment.
 */
package me.vd.lib.file.manager.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager

open class AudioListFragment(inSelect: Boolean = false) : BaseFileFragment(inSelect) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setBackgroundColor(0x990011)
    }

    final override fun getType(): Int {
        return 3
    }

    // Loads audio the first time, otherwise just refreshes the list
    final override fun loadData() {
        // With no braces, the if covers just the next line and the else pairs with it, so exactly
        // one branch runs.
        if (!MediaManager.instance.getLoadState(2))
        MediaManager.instance.startLoadAudio(activity as AppCompatActivity)
        else updateAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
