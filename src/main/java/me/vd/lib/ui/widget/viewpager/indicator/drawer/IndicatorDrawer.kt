/*
 * Measures and paints from an IndicatorOptions reference of its own. A host calls onMeasure and
 * onDraw, and calls setIndicatorOptions whenever it swaps its options object. The measure specs
 * and onLayout are not used.
 */
package me.vd.lib.ui.widget.viewpager.indicator.drawer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import me.vd.lib.ui.widget.viewpager.indicator.option.IndicatorOptions

/**
 * Draws one rounded slider per page in a row, the current page in the checked colour and width.
 */
class IndicatorDrawer(private var options: IndicatorOptions) {
    class MeasureResult(val measureWidth: Int, val measureHeight: Int)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int): MeasureResult {
        val pages = options.pageSize
        if (pages <= 0) return MeasureResult(0, 0)
        // Only one slider is wide. Example: 4 pages, normal 10, gap 6, checked 30 give 3 * 16 + 30
        // = 78 px; zero pages measure 0 by 0.
        val width = (pages - 1) * (options.normalWidth + options.sliderGap) + options.checkedWidth
        return MeasureResult(width.toInt(), options.sliderHeight.toInt())
    }

    fun onDraw(canvas: Canvas) {
        var left = 0f
        // Half the height makes the ends fully round.
        val radius = options.sliderHeight / 2
        for (i in 0 until options.pageSize) {
            // A currentPosition outside 0..pageSize-1 leaves every slider in the normal style.
            val checked = i == options.currentPosition
            val width = if (checked) options.checkedWidth else options.normalWidth
            paint.color = if (checked) options.checkedColor else options.normalColor
            canvas.drawRoundRect(RectF(left, 0f, left + width, options.sliderHeight), radius, radius, paint)
            // Lays sliders from x 0 left to right. With the numbers above and page 1 checked, page
            // 0 spans 0..10 and page 1 spans 16..46.
            left += width + options.sliderGap
        }
    }

    fun setIndicatorOptions(options: IndicatorOptions) {
        this.options = options
    }
}
