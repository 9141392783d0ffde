package me.vd.lib.newbieguide.component

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Shape of the hole a guide cuts into its dim mask around a highlighted view.
 */
interface Component {
    /** Draws the hole for a view whose bounds on the mask are [bounds], with a clearing [paint]. */
    fun drawHighlight(canvas: Canvas, bounds: RectF, paint: Paint)
}
