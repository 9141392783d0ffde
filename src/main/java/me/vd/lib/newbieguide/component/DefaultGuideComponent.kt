/*
 * Draws the hole 8 pixels beyond each side of the view, with 16-pixel corner radii.
 */
package me.vd.lib.newbieguide.component

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A rounded rectangle a little larger than the highlighted view.
 */
class DefaultGuideComponent : Component {
    override fun drawHighlight(canvas: Canvas, bounds: RectF, paint: Paint) {
        val padding = 8f
        // For bounds (10, 20, 110, 70) the hole is (2, 12, 118, 78).
        val rect = RectF(bounds.left - padding, bounds.top - padding, bounds.right + padding, bounds.bottom + padding)
        canvas.drawRoundRect(rect, 16f, 16f, paint)
    }
}
