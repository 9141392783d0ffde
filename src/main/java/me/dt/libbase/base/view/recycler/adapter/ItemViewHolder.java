/*
 * Caches each child view found by id, so repeated lookups during binding skip findViewById.
 * getConvertView and getContainerView both return the same row view.
 */
package me.dt.libbase.base.view.recycler.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one row view; child views found by id are cached.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /** The row view. */
    public View getConvertView() {
        return itemView;
    }

    /** The row view. */
    public View getContainerView() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        // A missing id caches null, which counts as a miss, so that search repeats on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }
}
