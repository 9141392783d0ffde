/*
 * Draws STARS equal cells side by side, each a filled circle, and turns the cell under a finger
 * lift into a score from 1 to STARS; score stays 0 until the first tap. onTouchEvent sets score,
 * asks for a redraw through invalidate, then calls the listener, which reads the new value back
 * from score.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import video.downloaderbrowser.app.R

/**
 * Five stars in a row; a tap on the n-th star sets the score to n (1..5). Filled stars are drawn
 * in the accent colour, the others grey.
 */
class ScoreStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    var score = 0
        private set
    private var listener: OnScoreChangeListener? = null
    private val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.color_F6AC5E) }
    private val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.color_bbbbbb) }

    fun setOnScoreChangeListener(listener: OnScoreChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height defaults to one cell: a 500 px wide view asks for 100 px, which resolveSize
        // may shrink or replace according to the height spec.
        setMeasuredDimension(width, resolveSize(width / STARS, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = width / STARS.toFloat()
        // With a 500 x 100 view, cell and height are both 100, so circles of radius 35 are centred
        // at x 50, 150 and so on up to 450.
        val radius = minOf(cell, height.toFloat()) * 0.35f
        for (i in 0 until STARS) {
            canvas.drawCircle(cell * i + cell / 2, height / 2f, radius, if (i < score) onPaint else offPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0) {
            // With width 500, a lift at x 230 falls in cell 2 and gives score 3; positions left of
            // 0 or past the last cell clamp to 1 or STARS.
            score = (event.x / (width / STARS.toFloat())).toInt().coerceIn(0, STARS - 1) + 1
            invalidate()
            listener?.onScoreChanged()
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the later
        // ACTION_UP.
        return true
    }

    interface OnScoreChangeListener {
        fun onScoreChanged()
    }

    companion object {
        private const val STARS = 5
    }
}
