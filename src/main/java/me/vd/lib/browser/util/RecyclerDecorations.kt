/*
 * Adds a RecyclerView item decoration that reserves a strip beside every cell and paints it in one
 * colour. Both helpers build the same GapDecoration, one with only a right gap and one with only a
 * bottom gap. Calling both adds two decorations, and RecyclerView sums their insets.
 */
package me.vd.lib.browser.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Coloured gaps between the cells of a list or grid: horizontal gaps after each cell on the right,
 * vertical gaps below each cell.
 */
object RecyclerDecorations {

    fun addHorizonDecorationToRecyclerView(recyclerView: RecyclerView, color: Int, px: Int) {
        recyclerView.addItemDecoration(GapDecoration(color, px, 0))
    }

    fun addVertialDecorationToRecyclerView(recyclerView: RecyclerView, color: Int, px: Int) {
        recyclerView.addItemDecoration(GapDecoration(color, 0, px))
    }

    private class GapDecoration(color: Int, private val right: Int, private val bottom: Int) :
        RecyclerView.ItemDecoration() {
        private val paint = Paint().apply { this.color = color }

        /**
         * Reserves the gap inside each cell's slot, the last cell included; a zero size reserves
         * nothing on that side.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(0, 0, right, bottom)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                // Paints into the strip just outside the child's edge that getItemOffsets
                // reserved; a zero size draws nothing.
                if (right > 0) c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + right).toFloat(), child.bottom.toFloat(), paint)
                if (bottom > 0) c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + bottom).toFloat(), paint)
            }
        }
    }
}
