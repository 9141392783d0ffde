/*
 * Binds browser history entries into list rows, showing a date header only where an entry's day
 * differs from the entry before it, and wiring delete and open actions for each row. Deleting
 * calls the repository on an IO coroutine, then switches to the main thread to remove the item
 * from the adapter and notify onHistoryDeleteListener. Tapping a row opens its URL in
 * WebviewActivity and finishes the hosting context, which must therefore be an Activity.
 */
package me.vd.lib.browser.history

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.webview.WebviewActivity

class HistoryAdapter(listData: MutableList<History>?, private val context: Context) :
    BaseItemAdapter<History>(listData) {

    // Day key used to decide whether a date header is shown
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("MMddyyyy",
        BrowserManager.instance.locale)

    override fun createItemView(parent: ViewGroup?): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_history, parent, false)
    }

    override fun onBindData(holder: ItemViewHolder, data: Any, position: Int) {
        val itemData = data as History
        val tvTime: TextView = holder.itemView.findViewById(R.id.tv_time)
        // Show the date header only on the first entry of each day
        if (position == 0 || dateFormat.format(listData[position - 1].time) != dateFormat.format(
                itemData.time)
        ) {
            // The header test works because listData keeps same-day entries next to each other;
            // for example, entries at 10:00 and 09:00 on one day both give the same MMddyyyy key,
            // so only the first shows the header.
            tvTime.visibility = View.VISIBLE
            tvTime.text = HistoryManager.formatTime(itemData.time)
        } else {
            // GONE is set explicitly so a reused row that showed a header before does not keep
            // showing it.
            tvTime.visibility = View.GONE
        }

        val tvTitle: TextView = holder.itemView.findViewById(R.id.tv_title)
        tvTitle.text = itemData.title
        val tvUrl: TextView = holder.itemView.findViewById(R.id.tv_url)
        tvUrl.text = itemData.url
        val ivDelete: ImageView = holder.itemView.findViewById(R.id.iv_delete)
        ivDelete.setOnClickListener {
            // The adapter only removes the row after the repository deletion has returned; it
            // removes by the History object captured at bind time, not by position.
            GlobalScope.launch(Dispatchers.IO) {
                WebBrowserRepository.instance
                    .deleteHistory(itemData)
                withContext(Dispatchers.Main) {
                    remove(itemData)
                    // The listener is called after removal, so it sees the list without the
                    // deleted entry.
                    onHistoryDeleteListener?.onHistoryDelete(itemData)
                }
            }
        }

        // The cast to Activity throws if the adapter was built with a non-Activity context.
        holder.itemView.setOnClickListener {
            WebviewActivity.startActivity(context,
                itemData.url)
            (context as Activity).finish()
        }
    }

    /**
     * When this is null, a deletion only updates the adapter.
     */
    var onHistoryDeleteListener: HistoryDeleteListener? = null


    interface HistoryDeleteListener {
        fun onHistoryDelete(history: History)
    }
}
