/*
 * Shows the saved bookmarks in a vertical list. The data comes from the Room bookmark DAO through
 * BookMarkListViewModel. Each emission replaces the adapter's contents and switches the
 * empty-state view on or off. The close button finishes the host activity.
 */
package me.vd.lib.browser.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.base.BaseFragment
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.bookmark.model.BookMark

class BookMarkFragment : BaseFragment() {
    var adapter: BookMarkAdapter? = null

    var mViewModel: BookMarkListViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without a parent, so the layout's root layout parameters are not
        // applied.
        return inflater.inflate(R.layout.fragment_bookmark, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.title_bookmarks)
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<RecyclerView>(R.id.rv_bookmarks).apply {
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            setLayoutManager(layoutManager)
            // The adapter starts empty and is filled only by the view model's observer below.
            this@BookMarkFragment.adapter = BookMarkAdapter(null, context)
            setAdapter(this@BookMarkFragment.adapter)
        }
        // This needs BrowserManager.init to have run first, because db is null until then.
        mViewModel = BookMarkListViewModel(
            BrowserManager.instance.db!!.bookMarkDao(),
            this,
            object : Observer<List<BookMark>?> {
                override fun onChanged(t: List<BookMark>?) {
                    // Every emission replaces the whole list rather than merging it; a null or
                    // empty list shows the no-data view and hides it otherwise.
                    adapter?.clear()
                    adapter?.addAll(t)
                    requireView().findViewById<LinearLayout>(R.id.ll_no_data).visibility =
                        if (t == null || t.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
