/*
 * Groups consecutive list positions by the label that ItemLabelProvider returns, then reserves and
 * paints a header band above the first child of each group. getItemOffsets pushes a group's first
 * item down by dividerHeight, and onDraw fills exactly that gap and centres the label in it. Both
 * use the same startsGroup test and the same height, so a change to either must reach both. The
 * label and divider settings live on the instance and are reached from outside through the
 * companion accessors.
 */
package video.downloaderbrowser.app.widget.decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import video.downloaderbrowser.app.widget.decoration.provider.ItemLabelProvider

/**
 * Draws a label row (dividerHeight high, dividerColor background, label text) above the first item
 * of each group of items that share a label.
 */
class DividerDecoration(private val labelProvider: ItemLabelProvider) : RecyclerView.ItemDecoration() {
    var dividerHeight = 0
    var dividerColor = 0
    private var labelColor = 0
    private var labelSize = 0
    private var labelPadding = 0
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint()

    /**
     * Position 0 always starts a group, and a later position starts one only when its label
     * differs from the previous one. Labels A, A, B, A therefore give headers at 0, 2 and 3.
     */
    private fun startsGroup(position: Int) =
        position == 0 || labelProvider.getLabel(position) != labelProvider.getLabel(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view at NO_POSITION, such as one being removed, gets no offset and no header.
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) outRect.top = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !startsGroup(position)) continue
            // The band runs from dividerHeight above the child down to the child's top, which is
            // the space getItemOffsets left empty. It spans the parent's width inside its padding.
            val top = (child.top - dividerHeight).toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), child.top.toFloat(), dividerPaint)
            val metrics = labelPaint.fontMetrics
            // Centring example: with top 100, dividerHeight 40, ascent -30 and descent 8, the
            // baseline is 100 + 20 + 11 = 131. The glyphs then span 101 to 139, centred on the
            // band's middle at 120.
            val baseline = top + dividerHeight / 2f - (metrics.ascent + metrics.descent) / 2f
            c.drawText(labelProvider.getLabel(position), (parent.paddingLeft + labelPadding).toFloat(), baseline, labelPaint)
        }
    }

    class DividerDecorationBuilder(labelProvider: ItemLabelProvider) {
        val decoration = DividerDecoration(labelProvider)
    }

    companion object {
        @JvmStatic fun setLabelColor(d: DividerDecoration, color: Int) { d.labelColor = color }
        @JvmStatic fun getLabelColor(d: DividerDecoration): Int = d.labelColor
        @JvmStatic fun getLabelPaint(d: DividerDecoration): Paint = d.labelPaint
        @JvmStatic fun setLabelSize(d: DividerDecoration, size: Int) { d.labelSize = size }
        @JvmStatic fun getLabelSize(d: DividerDecoration): Int = d.labelSize
        @JvmStatic fun setLabelPadding(d: DividerDecoration, padding: Int) { d.labelPadding = padding }
        @JvmStatic fun getDividerPaint(d: DividerDecoration): Paint = d.dividerPaint
    }
}
