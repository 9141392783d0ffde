/*
 * Draws two concentric circles centred in the view and makes both pulse: an outer one filled from
 * a two-colour linear gradient, and an inner one in a solid colour. Two endlessly repeating 1800
 * ms animators run from attach until detach. They write scale factors into outCirclePercent and
 * innerCirclePercent, and onDraw multiplies those into each circle's radius.
 */
package video.downloaderbrowser.app.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import me.vd.lib.vdutils.utils.DensityUtils

import video.downloaderbrowser.app.R

/**
 * 内外两个圆圈的呼吸动画
 */
class CircleMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read once, in init, to set the inner paint colour; assigning it later does not change the
     * paint.
     */
    var innerCircleColorRes = R.color.white
    /**
     * Outer radius as a fraction of half the view's smaller side; with 0.5 the resting outer
     * diameter equals half that side.
     */
    var outCircleRadio: Float = 0.5f
    var innerCircleRadio: Float = 0.25f
    var outCirclePercent: Float = 1f
    var innerCirclePercent = 1f
    private val outCirclePaint = Paint()
    private val innerCirclePaint = Paint()
    /**
     * Keyframes 1 → 0.9 → 1.1 → 1: the outer circle shrinks 10%, grows to 10% over its rest size
     * and settles, once per 1.8 s cycle.
     */
    private val outAnimator: ValueAnimator =
        ValueAnimator.ofFloat(1f, .9f, 1.1f, 1f).setDuration(1800)
    /**
     * Runs the opposite way to the outer pulse (grow first, then shrink), so the two circles swell
     * out of step.
     */
    private val innerAnimator: ValueAnimator =
        ValueAnimator.ofFloat(1f, 1.1f, .96f, 1f).setDuration(1800)

    init {
        // The gradient axis runs in pixel coordinates from (17dp, 51dp) to (51dp, 17dp); CLAMP
        // extends the end colours beyond that span.
        outCirclePaint.shader = LinearGradient(
            DensityUtils.dp2px(context, 17f).toFloat(),
            DensityUtils.dp2px(context, 51f).toFloat(),
            DensityUtils.dp2px(context, 51f).toFloat(),
            DensityUtils.dp2px(context, 17f).toFloat(),
            ContextCompat.getColor(context, R.color.color_EA3030),
            ContextCompat.getColor(context, R.color.color_F6AC5E),
            Shader.TileMode.CLAMP
        )
        outCirclePaint.isAntiAlias = true
        innerCirclePaint.color = ContextCompat.getColor(context, innerCircleColorRes)
        innerCirclePaint.isAntiAlias = true
        outAnimator.repeatCount = ValueAnimator.INFINITE
        innerAnimator.repeatCount = ValueAnimator.INFINITE
        outAnimator.addUpdateListener { animator ->
            outCirclePercent = animator.animatedValue as Float
            invalidate()
        }
        // This listener does not invalidate. The new inner scale appears on the next redraw, which
        // the outer listener requests every frame while both animators run.
        innerAnimator.addUpdateListener { animator ->
            innerCirclePercent = animator.animatedValue as Float
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val width = measuredWidth
        val height = measuredHeight
        // For a 200×100 px view halfSize is 50, so the outer radius moves between 22.5 and 27.5 px
        // and the inner one between 12 and 13.75 px.
        val halfSize = width.coerceAtMost(height) / 2f
        canvas?.drawCircle(width / 2f, height / 2f, outCircleRadio * halfSize * outCirclePercent, outCirclePaint)
        canvas?.drawCircle(width / 2f, height / 2f, halfSize * innerCircleRadio * innerCirclePercent, innerCirclePaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // start() replays from the first keyframe each time the view is reattached.
        innerAnimator.start()
        outAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // ValueAnimator.pause exists only from API 19; on older versions the animators keep
        // running after detach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            innerAnimator.pause()
            outAnimator.pause()
        }
    }
}
