/*
 * The constructor and replaceAll copy items into the adapter's own list, and every RecyclerView
 * callback reads that list by position. This keeps getItemViewType, onCreateViewHolder and
 * onBindViewHolder in step. Edits made through getListData are not announced to RecyclerView;
 * replaceAll is the path that notifies.
 */
package me.vd.lib.ui.widget.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter with several row types over its own copy of the items: the subclass
 * tells the view type of each item, makes the row view for a type and binds an item to its row.
 */
public abstract class BaseMultiItemAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<?>> {
    /**
     * Owned by the adapter. Callers' lists are copied in and never kept, so later changes to them
     * do not reach the rows.
     */
    protected final List<T> listData = new ArrayList<>();

    public BaseMultiItemAdapter(List<T> list) {
        if (list != null) {
            listData.addAll(list);
        }
    }

    public abstract int getMultiItemViewType(int position, Object item);

    public abstract View createItemView(ViewGroup parent, int viewType);

    public abstract void onBindData(BaseViewHolder<?> holder, Object item);

    @Override
    public int getItemViewType(int position) {
        // Passes the item along with the position, so a subclass can choose the type from either.
        return getMultiItemViewType(position, listData.get(position));
    }

    @NonNull
    @Override
    public BaseViewHolder<?> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseViewHolder<T>(createItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<?> holder, int position) {
        onBindData(holder, listData.get(position));
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public List<T> getListData() {
        // Returns the live list, so edits through it show only after notifyDataSetChanged or
        // replaceAll.
        return listData;
    }

    /** Shows exactly these items. */
    public void replaceAll(List<? extends T> list) {
        // Passing the adapter's own list would clear it before copying and leave it empty. This
        // check keeps its contents and just notifies.
        if (list != listData) {
            listData.clear();
            // A null list leaves the adapter empty.
            if (list != null) {
                listData.addAll(list);
            }
        }
        notifyDataSetChanged();
    }
}
