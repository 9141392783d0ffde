/*
 * Keeps its own list and changes it only through methods that send the matching RecyclerView
 * notification. addAll sends a range insert, replaceAll and clear send a full refresh, and remove
 * sends a removal plus a range change.
 */
package me.dt.libbase.base.view.recycler.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One-row-type RecyclerView adapter over its own copy of the items. Subclasses make the row view
 * and bind an item (with its position) to the row's holder.
 */
public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    protected final List<T> listData = new ArrayList<>();

    public BaseItemAdapter(List<T> list) {
        if (list != null) {
            listData.addAll(list);
        }
    }

    public abstract View createItemView(ViewGroup parent);

    public abstract void onBindData(ItemViewHolder holder, Object data, int position);

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(createItemView(parent));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        onBindData(holder, listData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Returns the live list, so edits made through it need a notify call from the caller.
     */
    public List<T> getListData() {
        return listData;
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null && !items.isEmpty()) {
            // Example: 3 items plus 2 new ones notifies an insertion at 3 with count 2; null or
            // empty input notifies nothing.
            int start = listData.size();
            listData.addAll(items);
            notifyItemRangeInserted(start, items.size());
        }
    }

    /** Shows exactly these items. */
    public void replaceAll(Collection<? extends T> items) {
        // Passing getListData() itself would clear the list before copying it, so that case skips
        // the copy and only refreshes.
        if (items != listData) {
            listData.clear();
            if (items != null) {
                listData.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        listData.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        if (position >= 0 && position < listData.size()) {
            listData.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound so the position handed to onBindData stays
            // current; removing index 1 of 5 marks positions 1 to 3 changed.
            notifyItemRangeChanged(position, listData.size() - position);
        }
    }

    public void remove(T item) {
        // indexOf uses equals and finds the first match, so only one of several equal items is
        // removed.
        int position = listData.indexOf(item);
        if (position >= 0) {
            remove(position);
        }
    }
}
