package me.vd.lib.site.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.site.center.adapter.WebsiteRecommendAdapter
import me.vd.lib.site.center.model.WebsiteTabInfo
import me.vd.lib.site.center.view.BaseFragment

/**
 * One tab page of the site centre: the tab's websites in a grid.
 */
class WebsiteDataFragment() : BaseFragment() {

    /** The tab travels in the arguments, so a fragment the system re-creates still has it. */
    constructor(tab: WebsiteTabInfo) : this() {
        arguments = Bundle().apply { putSerializable("tab", tab) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tab = requireArguments().getSerializable("tab") as WebsiteTabInfo
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        recyclerView.adapter = WebsiteRecommendAdapter(tab.websites, tab.title, requireContext())
        return recyclerView
    }
}
