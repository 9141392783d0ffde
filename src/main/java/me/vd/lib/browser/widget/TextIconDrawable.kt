/*
 * Draws a filled circle as large as the smaller side of its bounds, with the text upper-cased in
 * dark grey over its centre. The width and height given set only the intrinsic size and the text
 * size, so a larger layout grows the circle but not the letters.
 */
package me.vd.lib.browser.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A letter icon: the text centred on a round background of the given colour.
 */
class TextIconDrawable(private val text: String, private val width: Int, private val height: Int, color: Int) : Drawable() {
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = height * 0.5f
    }

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), minOf(bounds.width(), bounds.height()) / 2f, bgPaint)
        // Centres the glyphs vertically: ascent is negative, so ascent -40 and descent 10 put the
        // baseline 15 px below centre.
        val y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text.uppercase(), bounds.exactCenterX(), y, textPaint)
    }

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun setAlpha(alpha: Int) {
        bgPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
