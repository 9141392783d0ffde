/*
 * Binds each bookmark row of the list. The icon comes from picUrl, with a one-letter placeholder
 * taken from the URL's host. Each row gets its own BookMarkViewModel whose observer fills in the
 * name and URL or removes the row when the bookmark becomes null. The row menu receives that same
 * view model. Tapping a row opens the URL in WebviewActivity. The adapter casts context to
 * LifecycleOwner and Activity, so it must be given an activity.
 */
package me.vd.lib.browser.bookmark

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.net.MalformedURLException
import java.net.URL
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.bookmark.model.BookMark
import me.vd.lib.browser.widget.TextIconDrawable
import me.vd.lib.browser.widget.menu.BookMarkMenuPopup
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.vdutils.utils.DensityUtils

class BookMarkAdapter(listData: List<BookMark>?, val context: Context) :
    BaseItemAdapter<BookMark>(listData) {

    private val iconSizeDp = 26
    override fun onBindData(holder: ItemViewHolder, data: Any?, position: Int) {
        data as BookMark
        data.let { bookmark ->
            val iconSize = DensityUtils.dp2px(context, iconSizeDp.toFloat())
            // fall back to the whole url when it has no host
            var host = bookmark.url
            try {
                val url = URL(host)
                if (url.host.isNotBlank()) {
                    host = url.host
                }
            } catch (e: MalformedURLException) {
            }
            val option = ImageLoadOptions.Builder()
                .placeholder(
                    TextIconDrawable(
                        host.substring(0, 1),
                        iconSize,
                        iconSize,
                        ContextCompat.getColor(context, R.color.color_white)
                    )
                )
                .build()
            ImageLoader.load(
                context,
                bookmark.picUrl,
                holder.itemView.findViewById<ImageView>(R.id.iv_icon),
                option
            )
            // A new view model and observer are made on every bind; the observer captures this
            // bind's position and removes that index when it receives null.
            val viewModel =
                BookMarkViewModel(context as LifecycleOwner, object : Observer<BookMark?> {
                    override fun onChanged(t: BookMark?) {
                        if (t == null) {
                            remove(position)
                            return
                        }
                        holder.itemView.findViewById<TextView>(R.id.tv_name).setText(t.name)
                        holder.itemView.findViewById<TextView>(R.id.tv_url).setText(t.url)
                    }
                })
            // Pushing the bookmark through the view model is what sets the name and URL texts, via
            // the observer above.
            viewModel.updateBookMark(bookmark)
            holder.itemView.findViewById<ImageView>(R.id.iv_menu).setOnClickListener { v ->
                BookMarkMenuPopup(context).apply {
                    // The popup gets this row's view model, so changes it makes go through the
                    // observer bound to this row.
                    this.bookMarkViewModel = viewModel
                    this.show(v)
                }
            }

            // The bookmark screen is finished after opening the page, so going back does not
            // return to the list.
            holder.itemView.setOnClickListener { v ->
                WebviewActivity.startActivity(context, bookmark.url)
                (context as Activity).finish()
            }
        }
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.holder_bookmark, parent, false)
    }
}
