/*
 * A FrameLayout that paints a gradient circle with a pulsing solid centre disc behind its
 * children, and fans the children out along an arc around that centre. Attaching the view starts a
 * 250 ms overshoot pop-in that scales it from 0 to 1. The frame where the scale reaches 1 starts a
 * short rotation that swings the children from 20° to 0° while fading them in, and each step
 * re-runs onLayout. hideAnimator scales the view back to 0 and, when it ends, notifies
 * onDismissFinishListener. All geometry comes from the measured width only, so the centre and
 * radii sit in the view's top square.
 */
package video.downloaderbrowser.app.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.view.children

import kotlin.math.cos
import kotlin.math.sin

import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.DensityUtils

import video.downloaderbrowser.app.R

class CircleMenuButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Degrees added to every child's angle in onLayout; rotateAnimator moves it from maxStartAngle
     * down to 0.
     */
    var startAngle = 0f // 子组件的角度偏移（度）
    private val maxStartAngle = 20f

    var bgColorRes = R.color.color_white

    val linearGradient: LinearGradient = LinearGradient(
        0f,
        0f,
        300f,
        300f,
        ContextCompat.getColor(context, R.color.color_EA3030),
        ContextCompat.getColor(context, R.color.color_F6AC5E),
        Shader.TileMode.CLAMP
    )

    var innerCircleColorRes = R.color.color_white
    var heightRadio = 206f / 300f
    /**
     * Children sit at this fraction of half the width from the centre: 0.6333 × 150 ≈ 95 px on a
     * 300 px-wide view.
     */
    var childPosPercent = 0.6333333f // 子组件距离中心百分比
    var outCircleRadio: Float = 104f / 300f // 外圈半径百分比
    var innerCircleRadio: Float = 52f / 300f // 内圈半径百分比
    var outCirclePercent: Float = 1f
    var innerCirclePercent = 1f

    /**
     * Current view scale set by the show or hide animation; the show animation overwrites this
     * starting value from its first frame.
     */
    var curScale = .2f
    /**
     * Child alpha applied in onLayout; it stays 0 until the rotation runs, so children are
     * invisible during the pop-in.
     */
    var menuAlpha = 0f
    /**
     * Degrees-to-radians factor for the trigonometry in onLayout.
     */
    var toRadians: Double = Math.PI / 180
    private val bgPaint = Paint()
    private val outPaint = Paint()
    private val innerPaint = Paint()
    private val outCircleAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 1.04f, 1f).setDuration(1200)
    private val innerCircleAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 1.04f, 1f).setDuration(1200)
    private val showAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(250)
    /**
     * Public so the owner can start the dismiss; it scales from 1 to 0, and its end triggers
     * onDismissFinishListener.
     */
    val hideAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(250)
    /**
     * Short 120 ms swing of the children from 20° to 0°.
     */
    private val rotateAnimator: ValueAnimator = ValueAnimator.ofFloat(maxStartAngle, 0f).setDuration(120)

    init {
        // The circles are drawn in onDraw, which a ViewGroup skips unless this is cleared.
        setWillNotDraw(false)
        bgPaint.color = ContextCompat.getColor(context, bgColorRes)
        bgPaint.isAntiAlias = true
        // The gradient axis runs in pixels from (98dp, 150dp) to (150dp, 98dp), clamped to the end
        // colours outside it.
        outPaint.shader = LinearGradient(
            DensityUtils.dp2px(context, 98f).toFloat(),
            DensityUtils.dp2px(context, 150f).toFloat(),
            DensityUtils.dp2px(context, 150f).toFloat(),
            DensityUtils.dp2px(context, 98f).toFloat(),
            ContextCompat.getColor(context, R.color.color_EA3030),
            ContextCompat.getColor(context, R.color.color_F6AC5E),
            Shader.TileMode.CLAMP
        )
        outPaint.isAntiAlias = true
        // bgColorRes and innerCircleColorRes are read only in init, so changing them after
        // construction leaves the paints unchanged.
        innerPaint.color = ContextCompat.getColor(context, innerCircleColorRes)
        innerPaint.isAntiAlias = true
        outCircleAnimator.repeatCount = ValueAnimator.INFINITE
        innerCircleAnimator.repeatCount = ValueAnimator.INFINITE
        // Overshoot drives the scale past 1 before it settles back at exactly 1 on the last frame.
        showAnimator.interpolator = OvershootInterpolator()
        outCircleAnimator.addUpdateListener { animator ->
            outCirclePercent = animator.animatedValue as Float
            invalidate()
        }
        innerCircleAnimator.addUpdateListener { animator ->
            innerCirclePercent = animator.animatedValue as Float
            invalidate()
        }
        showAnimator.addUpdateListener { animator ->
            curScale = animator.animatedValue as Float
            scaleX = curScale
            scaleY = curScale
            // The pivot uses the width for both axes, so scaling centres on the circle centre
            // drawn in onDraw, not on the view's vertical middle.
            pivotX = width / 2f
            pivotY = width / 2f
            invalidate()

            // The exact comparison relies on the final overshoot frame landing on exactly 1f.
            if (scaleX == 1f) { // 开始旋转动画
                rotateAnimator.start()
            }
        }
        hideAnimator.addUpdateListener { animator ->
            curScale = animator.animatedValue as Float
            scaleX = curScale
            scaleY = curScale
            pivotX = width / 2f
            pivotY = width / 2f
            invalidate()
        }

        rotateAnimator.addUpdateListener { animator ->
            startAngle = animator.animatedValue as Float
            // Alpha tracks the rotation: 0 at 20°, 0.5 at 10°, fully opaque at 0°.
            menuAlpha = 1f - (startAngle / maxStartAngle)
            // This calls requestLayout rather than invalidate because both the child positions and
            // their alpha are applied in onLayout.
            requestLayout()
        }

        hideAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // Only hideAnimator has this listener; a cancelled hide also reaches onAnimationEnd,
            // so the listener is notified then too.
            override fun onAnimationEnd(animation: Animator) {
                onDismissFinishListener?.onDismiss()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Both centre coordinates use the width. With a 300 px width the outer radius is 104/300 ×
        // 150 = 52 px and the inner 26 px, swelling to about 27 px at the 1.04 peak.
        val halfSize = measuredWidth / 2f
        canvas?.drawCircle(halfSize, halfSize, outCircleRadio * halfSize * outCirclePercent, outPaint)
        canvas?.drawCircle(halfSize, halfSize, innerCircleRadio * halfSize * innerCirclePercent, innerPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showAnimator.start()
        innerCircleAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // pause needs API 19; below that the inner pulse keeps running after detach.
            innerCircleAnimator.pause()
        }
    }

    /**
     * super.onLayout is not called, so FrameLayout gravity and margins are ignored and each child
     * is centred on its arc point instead.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val halfSize = measuredWidth / 2f
        val maxRange = measuredWidth / 2f
        children.forEachIndexed { index, childView ->
            val centerX = halfSize * (1f + cos((startAngle + 45f * index) * toRadians) * childPosPercent)
            // The sine is subtracted because screen y grows downward, so positive angles move
            // children upward.
            val centerY = maxRange * (1f - sin((startAngle + 45f * index) * toRadians) * childPosPercent)
            GLog.d("centerX = $centerX")
            GLog.d("centerY = $centerY")
            // Each child keeps the size from FrameLayout's measuring pass and is placed by its
            // centre.
            childView.layout((centerX - childView.measuredWidth / 2).toInt(),
                (centerY - childView.measuredHeight / 2).toInt(),
                (centerX + childView.measuredWidth / 2).toInt(),
                (centerY + childView.measuredHeight / 2).toInt())
            childView.alpha = menuAlpha
        }
    }

    /**
     * Called when hideAnimator ends; while null, nothing is notified.
     */
    var onDismissFinishListener: OnDismissFinishListener? = null

    interface OnDismissFinishListener {
        fun onDismiss()
    }
}
