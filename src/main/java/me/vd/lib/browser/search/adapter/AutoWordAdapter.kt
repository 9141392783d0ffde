/*
 * Shows suggested words as list rows: createItemView inflates each row, and onBindData puts the
 * word into its text view and makes a tap report the row's position to the optional listener.
 */
package me.vd.lib.browser.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.browser.R

class AutoWordAdapter(dataList: MutableList<String>, val context: Context) :
    BaseItemAdapter<String>(dataList) {

    var onItemClickListner: AutoWordItemClickListener? = null

    override fun onBindData(holder: ItemViewHolder?, data: Any?, position: Int) {
        val word = data as String?
        if (holder == null || word == null) return
        val itemView = holder.convertView
        val index = itemView.findViewById<TextView>(R.id.tv_autoword_txt)
        index.text = word
        // The listener gets only the position captured at bind time, so the caller has to look up
        // the word in its own list.
        holder.convertView.setOnClickListener {
            onItemClickListner?.onClickItem(position)
        }

    }

    override fun createItemView(parent: ViewGroup?): View =
        LayoutInflater.from(context).inflate(R.layout.adapter_auto_word_item, parent, false)

    interface AutoWordItemClickListener {
        fun onClickItem(position: Int)
    }
}
