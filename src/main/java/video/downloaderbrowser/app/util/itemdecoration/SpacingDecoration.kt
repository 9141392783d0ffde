/*
 * hasSpacing picks the positions, and getItemOffsets and onDraw both use it to reserve a
 * right-hand gap and to paint it.
 */
package video.downloaderbrowser.app.util.itemdecoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical gap between the columns of a grid, as wide as the paint's stroke width and drawn with
 * the paint.
 */
class SpacingDecoration private constructor(private val paint: Paint) : RecyclerView.ItemDecoration() {

    private fun hasSpacing(position: Int, parent: RecyclerView): Boolean {
        val span = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // The last column gets no gap: with 3 spans, positions 2, 5 and 8 have none. Outside a
        // GridLayoutManager the span is 1, so no item gets a gap.
        return position % span != span - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Only the right side is offset; toInt truncates the stroke width.
        if (position != RecyclerView.NO_POSITION && hasSpacing(position, parent)) outRect.right = paint.strokeWidth.toInt()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !hasSpacing(position, parent)) continue
            // Fills the gap from the child's right edge, from its top to its bottom.
            c.drawRect(child.right.toFloat(), child.top.toFloat(), child.right + paint.strokeWidth, child.bottom.toFloat(), paint)
        }
    }

    class SpacingDecorationBuilder(private val context: Context) {
        /**
         * A new Paint has a stroke width of 0, so without paint() no gap appears.
         */
        private var paint = Paint()

        /** The paint the gaps are drawn with; its stroke width is their width. */
        fun paint(paint: Paint): SpacingDecorationBuilder {
            this.paint = paint
            return this
        }

        fun build(): RecyclerView.ItemDecoration = SpacingDecoration(paint)
    }
}
