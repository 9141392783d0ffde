/*
 * Rounds the corners of a FrameLayout. It draws an optional solid fill and the children into an
 * offscreen layer, then erases the area outside a quarter circle at each corner. Radii come from
 * XML: roundRadius is the fallback for each corner attribute. The two setRadius methods replace
 * the radii and redraw.
 */
package me.vd.lib.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

import me.vd.lib.R

/**
 *
 * 圆角布局
 */
class RoundLayout @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
	/**
	 * Transparent means no fill is drawn.
	 */
	private var solidColor = Color.TRANSPARENT

	private var topLeftRadius = 0F

	private var topRightRadius = 0F

	private var bottomLeftRadius = 0F

	private var bottomRightRadius = 0F

	private val clipPaint = Paint()

	private val layerPaint = Paint()

	init {
		attrs?.let {
			// Attributes are read only when attrs is non-null. Otherwise every radius stays 0 and
			// no corner is cut.
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundLayout)
			solidColor = typedArray.getColor(R.styleable.RoundLayout_solidColor, solidColor)
			// Each corner falls back to roundRadius. For example, roundRadius 10dp with no
			// topLeftRadius gives a top-left radius of 10dp.
			val radius: Float = typedArray.getDimension(R.styleable.RoundLayout_roundRadius, 0F)
			topLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_topLeftRadius, radius)
			topRightRadius = typedArray.getDimension(R.styleable.RoundLayout_topRightRadius, radius)
			bottomLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_bottomLeftRadius, radius)
			bottomRightRadius = typedArray.getDimension(R.styleable.RoundLayout_bottomRightRadius, radius)
			typedArray.recycle()
		}
		clipPaint.let {
			it.color = Color.WHITE
			it.isAntiAlias = true
			it.style = Paint.Style.FILL
			// With DST_OUT, opaque source pixels remove the destination pixels beneath them. Only
			// the paint's alpha matters here, not its white color.
			it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
		}
		layerPaint.let {
			// With no xfermode, the finished layer is composited normally when restore is called.
			it.xfermode = null
		}
	}

	fun setRadius(radius: Float) {
		// The chained assignment gives all four corners the same radius.
		bottomRightRadius = radius
		bottomLeftRadius = bottomRightRadius
		topRightRadius = bottomLeftRadius
		topLeftRadius = topRightRadius
		invalidate()
	}

	fun setRadius(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float) {
		topLeftRadius = topLeft
		topRightRadius = topRight
		bottomLeftRadius = bottomLeft
		bottomRightRadius = bottomRight
		invalidate()
	}

	/**
	 * The offscreen layer limits DST_OUT to this view's own pixels. Without it, the corners would
	 * also erase whatever was drawn beneath the view.
	 */
	override fun dispatchDraw(canvas: Canvas) {
		// 记录需要绘制的大小
		canvas.saveLayer(
			RectF(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat()), // 绘制区域
			layerPaint,
			Canvas.ALL_SAVE_FLAG
		)
		// 绘制填充色
		if (solidColor != Color.TRANSPARENT) {
			canvas.drawColor(solidColor)
		}
		// Children are drawn after the fill, so the fill acts as their background.
		super.dispatchDraw(canvas)
		if (topLeftRadius > 0) {
			val path = Path()
			// Each corner path encloses the region between the corner and the arc. For a radius of
			// 20, the top-left path runs from (0,20) to (0,0) to (20,0), then along the arc back
			// to (0,20).
			path.moveTo(0f, topLeftRadius)
			path.lineTo(0f, 0f)
			path.lineTo(topLeftRadius, 0f)
			path.arcTo(RectF(0f, 0f, topLeftRadius * 2, topLeftRadius * 2), -90f, -90f)
			path.close()
			canvas.drawPath(path, clipPaint)
		}

		if (topRightRadius > 0) {
			val width = width.toFloat()
			val path = Path()
			path.moveTo(width - topRightRadius, 0f)
			path.lineTo(width, 0f)
			path.lineTo(width, topRightRadius)
			// Starting at 0 degrees and sweeping -90 runs from the point (width, r) to the point
			// (width - r, 0), which closes the top-right wedge.
			path.arcTo(
				RectF(
					width - topRightRadius * 2, 0f, width, topRightRadius * 2
				), 0f, -90f
			)
			path.close()
			canvas.drawPath(path, clipPaint)
		}

		if (bottomLeftRadius > 0) {
			val height = height.toFloat()
			val path = Path()
			path.moveTo(0f, height - bottomLeftRadius)
			path.lineTo(0f, height)
			path.lineTo(bottomLeftRadius, height)
			// Starting at 90 degrees and sweeping 90 runs from the bottom point (r, height) to the
			// left point (0, height - r).
			path.arcTo(RectF(0f, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height), 90f, 90f)
			path.close()
			canvas.drawPath(path, clipPaint)
		}

		if (bottomRightRadius > 0) {
			val width = width.toFloat()
			val height = height.toFloat()
			val path = Path()
			path.moveTo(width - bottomRightRadius, height)
			path.lineTo(width, height)
			path.lineTo(width, height - bottomRightRadius)
			// Starting at 0 degrees and sweeping 90 runs from the point (width, height - r) to the
			// point (width - r, height).
			path.arcTo(
				RectF(
					width - bottomRightRadius * 2, height - bottomRightRadius * 2, width, height
				), 0f, 90f
			)
			path.close()
			canvas.drawPath(path, clipPaint)
		}

		// Restoring composites the layer, now with its corners cut, onto the real canvas.
		canvas.restore()
	}

	fun setSolidColor(solidColor: Int)
	{
		// No invalidate is called here, so the new color appears on the next redraw.
		this.solidColor = solidColor
	}
}
