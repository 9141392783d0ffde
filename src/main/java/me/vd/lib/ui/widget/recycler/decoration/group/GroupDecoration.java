/*
 * getItemOffsets pushes the first item of each group down by the header height, and onDrawOver
 * paints the bars into that gap after the items are drawn. Both ask the provider for names by
 * adapter position. Adjacent equal names form one group, and a null name gets nothing. The top
 * visible group's bar is clamped to the list top and lifted with its group's last item. All sizes
 * and colours are fixed by the Builder at construction.
 */
package me.vd.lib.ui.widget.recycler.decoration.group;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import me.vd.lib.ui.widget.group.callback.GroupNameProvider;

/**
 * Group headers for a vertical list: a bar with the group name above the first item of each
 * group. The header of the top group sticks to the top of the list and is pushed up by the next
 * group's header.
 */
public class GroupDecoration extends RecyclerView.ItemDecoration {
    private final GroupNameProvider provider;
    private final int groupHeight;
    private final int textSideMargin;
    /**
     * Both paints are configured once in the constructor and reused for every frame.
     */
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GroupDecoration(Builder builder) {
        provider = builder.provider;
        groupHeight = builder.groupHeight;
        textSideMargin = builder.textSideMargin;
        backgroundPaint.setColor(builder.groupBackground);
        textPaint.setColor(builder.groupTextColor);
        textPaint.setTextSize(builder.groupTextSize);
    }

    /**
     * Position 0 always starts a group. Otherwise the name must differ from the previous item's,
     * so names A, A, B give true at 0 and 2. A null name never starts a group here.
     */
    private boolean isFirstInGroup(int position) {
        if (position == 0) {
            return true;
        }
        String group = provider.getGroupName(position);
        return group != null && !group.equals(provider.getGroupName(position - 1));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION comes for views not bound to an adapter position, and they get no offset. A
        // null group gets no space, matching onDrawOver, which skips it.
        if (position != RecyclerView.NO_POSITION && provider.getGroupName(position) != null && isFirstInGroup(position)) {
            // Reserves exactly one header height above the item. Non-sticky bars end at the
            // child's top, so they fill this gap.
            outRect.top = groupHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Bounds the position + 1 lookup below, so the last item is never compared with a
        // nonexistent next one.
        int itemCount = state.getItemCount();
        // Remembers the last name drawn, so each group gets one bar, drawn at the first of its
        // children met in child order.
        String drawnGroup = null;
        // True until the first bar is drawn; that first bar is the sticky one.
        boolean first = true;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            String group = provider.getGroupName(position);
            // Skips null names, and skips a repeat of the name just drawn, which is a later child
            // of a group that already has its bar.
            if (group == null || group.equals(drawnGroup)) {
                continue;
            }
            drawnGroup = group;
            int bottom;
            // Example with groupHeight 80: a top child at 30 gives bottom 80, pinning the bar to
            // the list top. A top child at 200 gives 200, so the bar sits in its own gap.
            if (first) {
                // The top header sticks; the last item of its group pushes it up.
                bottom = Math.max(groupHeight, child.getTop());
                // When this child is the last of its group and its bottom is above the bar's
                // bottom, the bar ends with it. A child bottom of 50 gives a bar from -30 to 50,
                // sliding out of view. The last item of the whole list never lifts the bar.
                if (position + 1 < itemCount && !group.equals(provider.getGroupName(position + 1))
                        && child.getBottom() < bottom) {
                    bottom = child.getBottom();
                }
                first = false;
            } else {
                // A later group's first visible child is its first item, so the bar ends at that
                // child's top, inside the gap from getItemOffsets.
                bottom = child.getTop();
            }
            drawHeader(c, group, left, right, bottom);
        }
    }

    /**
     * The bar spans the padded width from bottom - groupHeight to bottom, with the name inset by
     * textSideMargin.
     */
    private void drawHeader(Canvas c, String group, int left, int right, int bottom) {
        int top = bottom - groupHeight;
        c.drawRect(left, top, right, bottom, backgroundPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the font's full box in the bar. fm.top is negative, so subtracting it moves from
        // the box top to the baseline. Example: height 80, fm.top -38, fm.bottom 10 gives (80 -
        // 48) / 2 = 16, so the baseline is top + 16 + 38 = top + 54.
        float baseline = top + (groupHeight - (fm.bottom - fm.top)) / 2f - fm.top;
        c.drawText(group, left + textSideMargin, baseline, textPaint);
    }

    /**
     * Defaults are raw pixels: 80 high, text size 40, margin 40, with black text on light grey.
     */
    public static class Builder {
        private final GroupNameProvider provider;
        private int groupHeight = 80;
        private int groupTextColor = Color.BLACK;
        private int groupTextSize = 40;
        private int textSideMargin = 40;
        private int groupBackground = Color.LTGRAY;

        private Builder(GroupNameProvider provider) {
            this.provider = provider;
        }

        /**
         * The only way to get a Builder; the provider is stored as given and called by every
         * decoration callback.
         */
        public static Builder init(GroupNameProvider provider) {
            return new Builder(provider);
        }

        /** Header height in px. */
        public Builder setGroupHeight(int groupHeight) {
            this.groupHeight = groupHeight;
            return this;
        }

        public Builder setGroupTextColor(int color) {
            this.groupTextColor = color;
            return this;
        }

        /** Text size in px. */
        public Builder setGroupTextSize(int textSize) {
            this.groupTextSize = textSize;
            return this;
        }

        /** Space left of the text in px. */
        public Builder setTextSideMargin(int margin) {
            this.textSideMargin = margin;
            return this;
        }

        public Builder setGroupBackground(int color) {
            this.groupBackground = color;
            return this;
        }

        /**
         * Copies the current settings into a new decoration, so later setter calls do not change
         * decorations already built.
         */
        public GroupDecoration build() {
            return new GroupDecoration(this);
        }
    }
}
