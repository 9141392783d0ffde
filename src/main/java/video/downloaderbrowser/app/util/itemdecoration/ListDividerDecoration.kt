/*
 * hasDivider decides for each adapter position, and both getItemOffsets and onDraw call it, so the
 * space they reserve and the bar they paint cover the same rows. The builder collects the
 * provider, the last-row switch and the paint, and build hands them to the private constructor.
 */
package video.downloaderbrowser.app.util.itemdecoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import video.downloaderbrowser.app.util.DividerOptionsProvider

/**
 * A divider under each row of a list or grid, as thick as the paint's stroke width and drawn with
 * the paint. The last row gets one only when showLastDivider is set.
 */
class ListDividerDecoration private constructor(
    private val paint: Paint,
    private val provider: DividerOptionsProvider?,
    private val showLastDivider: Boolean
) : RecyclerView.ItemDecoration() {

    private fun hasDivider(position: Int, parent: RecyclerView): Boolean {
        val count = parent.adapter?.itemCount ?: 0
        val span = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // Rows come from integer division by the span: with 7 items and 3 spans, the last row is 2
        // and holds only position 6, while position 4 is in row 1.
        val lastRow = position / span == (count - 1) / span
        // A null provider hides nothing; the provider can only remove dividers and can never add
        // one to the last row.
        return (showLastDivider || !lastRow) && provider?.shouldHideDivider(position, parent) != true
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // toInt truncates, so a stroke width of 1.5 reserves 1 pixel.
        if (position != RecyclerView.NO_POSITION && hasDivider(position, parent)) outRect.bottom = paint.strokeWidth.toInt()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !hasDivider(position, parent)) continue
            // The bar is drawn under the child's bottom edge, inside the space that getItemOffsets
            // reserves.
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), child.bottom + paint.strokeWidth, paint)
        }
    }

    class FlexibleDividerBuilder(private val context: Context) {
        /** Which rows get a divider. */
        @JvmField var provider: DividerOptionsProvider? = null
        /** Whether the last row gets a divider. */
        @JvmField var showLastDivider: Boolean = false
        /**
         * A new Paint has a stroke width of 0, so without paint() the dividers take no space.
         */
        private var paint = Paint()

        /** The paint the dividers are drawn with; its stroke width is their thickness. */
        fun paint(paint: Paint): FlexibleDividerBuilder {
            this.paint = paint
            return this
        }

        fun build(): RecyclerView.ItemDecoration = ListDividerDecoration(paint, provider, showLastDivider)
    }
}
