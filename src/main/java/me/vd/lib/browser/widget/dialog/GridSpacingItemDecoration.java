/*
 * Item decoration for a RecyclerView grid with a fixed number of columns. It splits the horizontal
 * spacing among the columns so each column keeps the same width, and adds vertical spacing between
 * rows. When includeEdge is true, spacing is also added around the outer border.
 */
package me.vd.lib.browser.widget.dialog;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private final int spacing;
    private final int verticalSpacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, int verticalSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Worked example with 2 columns, spacing 16 and no edge: column 0 gets left 0 and right 8,
        // column 1 gets left 8 and right 0, and rows after the first get top 16. With the edge,
        // the columns get 16/8 and 8/16, and every row gets bottom 16.
        int column = position % spanCount;

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;  // 左边的间距
            outRect.right = (column + 1) * spacing / spanCount;  // 右边的间距

            if (position < spanCount) {  // 第一行的情况下，添加顶部间距
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing;  // 每个item的底部都需要加上间距
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (position >= spanCount) {  // 非第一行的情况下，添加顶部间距
                outRect.top = verticalSpacing;
            }
        }
    }
}
