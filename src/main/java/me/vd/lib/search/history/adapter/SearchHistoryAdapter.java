/*
 * Renders a list of search-history strings, one inflated row per item, through the base item
 * adapter. Each bound row shows the text, a browser icon when the text passes the URL checks in
 * UrlUtils, and a delete icon whose visibility follows the adapter's edit-mode flag. Row and
 * delete-icon clicks go to AdapterListener, as well as the switch into edit mode. The adapter
 * holds no list state of its own beyond what it passes to its superclass.
 */
package me.vd.lib.search.history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter;
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder;
import me.vd.lib.search.history.R;
import me.vd.lib.search.history.util.UrlUtils;

public final class SearchHistoryAdapter extends BaseItemAdapter {
    AdapterListener listener;
    private Context context;
    /**
     * Read only inside onBindData, so a change reaches rows only when they are bound again.
     */
    public boolean isEditMode = false;


    public SearchHistoryAdapter(List<String> items, Context context, AdapterListener listener) {
        super(items);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Idempotent: a second call returns early and does not notify the listener again. It triggers
     * no rebind itself, so visible rows keep their old delete-icon state until onBindData runs for
     * them again.
     */
    public void enterEditMode() {
        if (isEditMode) {
            return;
        }
        isEditMode = true;
        if (listener != null) {
            listener.editMode(isEditMode);
        }
    }

    @Override
    public View createItemView(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_search_history, viewGroup, false);
    }

    @Override
    public void onBindData(ItemViewHolder holder, Object data, final int position) {
        final String name = (String) data;
        ((TextView) holder.getView(R.id.historyName)).setText(name);

        boolean isUrl = UrlUtils.isCanLoad(UrlUtils.getFormatUrlWithHttp(name));
        holder.getView(R.id.tipsBrowserIv).setVisibility(isUrl ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // edit mode changes.
        holder.getView(R.id.historyDel).setVisibility(!isEditMode ? View.INVISIBLE : View.VISIBLE);
        // name and position are captured from this bind, so a click reports the values the row had
        // when it was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearch(name, position);
                }
            }
        });

        holder.getView(R.id.historyDel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.delHistory(name);
                        }
                    }
                }
        );
    }


    public interface AdapterListener {
        void onSearch(String query, int position);

        void editMode(boolean isEditMode);

        void delHistory(String query);
    }
}
