/*
 * T only labels the holder, and getConvertView returns the same view given to the constructor,
 * which RecyclerView keeps as itemView.
 */
package me.vd.lib.ui.widget.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one row view of a BaseMultiItemAdapter; T is the item type the row shows.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** The row view. */
    public View getConvertView() {
        return itemView;
    }
}
