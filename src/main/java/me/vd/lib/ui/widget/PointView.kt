/*
 * Animates this layout from a start point to an end point along a curve produced by
 * BezierEvaluator with one derived control point, fading it out over 500 ms. The view is visible
 * while the animation runs and GONE once it ends or is cancelled. initBall must run before
 * startAnim, or startAnim does nothing. Detaching from the window cancels the current animator.
 */
package me.vd.lib.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import me.vd.animation.evaluator.BezierEvaluator

class PointView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
	private var animator: ValueAnimator? = null

	/**
	 * This exposes the same animator that initBall builds, so assigning it also changes what
	 * startAnim starts and what detaching cancels.
	 */
	public var valueAnimator: ValueAnimator?
		get() = animator
		set(value){
			animator=value
		}


	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Cancelling fires the cancel listener set in initBall, which hides the view.
		animator?.run {
			this.cancel()
		}
		
	}

	fun initBall(startX: Float, startY: Float, endX: Float, endY: Float) {
		val startPoint = PointF(startX, startY)
		val endPoint = PointF(endX, endY)
		// Each call builds a new animator and replaces the stored one.
		animator = ValueAnimator()
		animator?.run {
			//贝塞尔曲线的控制点
			val control = PointF()
			// The control point sits at five sixths of the start x and halfway between the two y
			// values. For example, start (600, 100) and end (100, 900) give control (500, 500).
			control.x = startPoint.x*5/6
			control.y = (endPoint.y + startPoint.y) / 2
			this.setObjectValues(startPoint, endPoint)
			this.setEvaluator(BezierEvaluator(control))
			this.interpolator = AccelerateDecelerateInterpolator()
			this.duration = 500
			this.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator) {
					val point =
						animation.getAnimatedValue() as PointF
					// Setting x and y moves the view itself. Alpha falls from 1 to 0 with the
					// fraction used for this frame.
					x = point.x
					y = point.y
					alpha =
						1 - animation.getAnimatedFraction()
				}
			})
			this.addListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {
					visibility = View.VISIBLE
				}

				override fun onAnimationEnd(animation: Animator) {
					visibility = View.GONE
				}

				override fun onAnimationCancel(animation: Animator) {
					visibility = View.GONE
				}

				override fun onAnimationRepeat(animation: Animator) {
				}
			})

		}
	}

	fun startAnim() {
		animator?.run {
			start()
		}
	}


}
