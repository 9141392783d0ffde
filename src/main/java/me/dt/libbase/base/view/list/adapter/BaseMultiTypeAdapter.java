/*
 * Base adapter that asks the subclass for a type per item, wraps each created row view in an
 * ItemViewHolder and passes the item at a position to bindView. RecyclerView reaches the
 * subclass's getItemViewType(T) through the position overload.
 */
package me.dt.libbase.base.view.list.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder;

/**
 * RecyclerView adapter with several row types: the subclass tells each item's type, makes the
 * row view for a type and binds an item to its row.
 */
public abstract class BaseMultiTypeAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * The constructor copies the given list, so later changes to the caller's list do not show
     * here; null gives an empty adapter.
     */
    protected final List<T> listData = new ArrayList<>();

    public BaseMultiTypeAdapter(List<T> list) {
        if (list != null) {
            listData.addAll(list);
        }
    }

    public abstract int getItemViewType(T obj);

    public abstract View createView(ViewGroup parent, int viewType);

    /**
     * Gets the item as Object, so implementations cast it themselves.
     */
    public abstract void bindView(ItemViewHolder holder, Object obj);

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(listData.get(position));
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(createView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindView(holder, listData.get(position));
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }
}
