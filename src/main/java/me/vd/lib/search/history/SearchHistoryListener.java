/*
 * Declares callbacks a host implements to react to history searches, per-item deletions and the
 * cancel or delete button clicks.
 */
package me.vd.lib.search.history;

public interface SearchHistoryListener {

    void onClickCancle();
    void onClickDialogCancle();
    void onClickDialogDelete();
    void onDeleteHistory();
    void onSearch(String query, int position);

    void onClickItemDelete(String query);
}
