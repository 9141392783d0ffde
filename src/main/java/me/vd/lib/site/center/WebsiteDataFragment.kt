/*
 * Each onCreateView builds a fresh RecyclerView in code, with no layout file, and fills it from
 * the WebsiteTabInfo given to the constructor.
 */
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
class WebsiteDataFragment(private val tab: WebsiteTabInfo) : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(requireContext())
        // Four columns: a tab with 9 websites fills two rows and one cell of a third.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        recyclerView.adapter = WebsiteRecommendAdapter(tab.websites, tab.title, requireContext())
        return recyclerView
    }
}
