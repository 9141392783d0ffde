/*
 * Draws a circular progress ring: a full background circle, then a round-capped arc over it that
 * starts at startAngle and sweeps progress percent of 360 degrees. The arc turns one way when
 * sweepDirection is 0 and the other way for any other value. Colors, stroke width, start angle and
 * direction are set once in init, first from resource defaults and then from XML attributes.
 * Setting progress clamps it to 0..100 and triggers a redraw.
 */
package me.vd.lib.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import me.vd.lib.R
import me.vd.lib.vdutils.utils.DensityUtils

//圆形进度条
class CircleProgressView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

	/**
	 *
	 *
	 * 样式，保留属性
	 */
	private val defaultMode = 1
	/**
	 * Both paints are configured once in init and reused on every onDraw, so later color or width
	 * changes would have to be applied to them directly.
	 */
	private val backgroundPaint = Paint()
	private val progressPaint = Paint()
	private var backgroundColor = 0
	private var progressColor = 0
	/**
	 *
	 *
	 * 空间属性
	 */
	private var progressWidth = 0f

	/**
	 *
	 *
	 * 循环属性
	 */
	private var startAngle = 0
	/**
	 * A value of 0 gives a positive sweep, which is clockwise on an Android canvas. Any other
	 * value gives a negative sweep.
	 */
	private var sweepDirection = 0
	private val sweepDirectionDefault = 0 //顺时针、逆时针

	/**
	 *
	 *
	 *
	 * 进度属性
	 * 最大值100，最小值0
	 */
	var progress = 0
		set(value)
		{
			// The value is stored before it is clamped. For example, 150 becomes 100 and -5
			// becomes 0, and both still trigger a redraw.
			field = value
			//Progress值规范
			if (field < 0) field = 0
			if (field > 100) field = 100
			invalidate()
		}

	/**
	 * 获取SweepAngle值
	 *
	 * @return SweepAngle
	 */
	private val progressSweepAngle: Float
		private get()
		{
			val direct = if (sweepDirection == 0) {
				1
			} else {
				-1
			}
			// For example, progress 25 with direction 0 gives 90f. With any other direction it
			// gives -90f.
			return progress * 360f / 100f * direct
		}

	override fun onDraw(canvas: Canvas?)
	{
		super.onDraw(canvas)
		val centerX = width / 2 //获取圆心的x坐标
		val centerY = height / 2 //获取圆心的y坐标
		// Only the width and the horizontal padding are used, so a view shorter than it is wide
		// can clip the ring. Subtracting the whole stroke width keeps the stroke, which is centred
		// on the path, inside the content area. For example, width 100 with no padding and a
		// stroke of 6 gives radius 44.
		var radius = (width - paddingStart - paddingEnd) / 2 - progressWidth //这里不考虑上下内间距
		// This covers a stroke wider than half the content width, which would otherwise make the
		// oval inverted.
		if (radius < 0) {
			radius = 0f
		}

		/**
		 * 画背景
		 */
		//定义的圆弧的形状和大小的界限
		val oval = RectF((centerX - radius), (centerY - radius), (centerX + radius), (centerY + radius))
		// The background ring is drawn first so the progress arc paints on top of it.
		backgroundPaint.also {
			canvas?.drawArc(oval, 0f, 360f, false, it)
		}

		/**
		 * 画旋转弧
		 */
		canvas?.drawArc(oval, startAngle.toFloat(), progressSweepAngle, false, progressPaint)
	}

	init
	{
		//读取属性
		backgroundColor = ContextCompat.getColor(context, R.color.color_button_primary_light)
		progressColor = ContextCompat.getColor(context, R.color.color_button_text_primary)
		progressWidth = DensityUtils.dip2px(context, 3f).toFloat()
		sweepDirection = sweepDirectionDefault
		// Any attribute present in XML overrides the default assigned just above.
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0)
		backgroundColor = typedArray.getColor(
			R.styleable.CircleProgressView_cpv_backgroud_color,
			backgroundColor
		)
		progressColor = typedArray.getColor(R.styleable.CircleProgressView_cpv_progress_color, progressColor)
		progressWidth = typedArray.getDimension(R.styleable.CircleProgressView_cpv_progress_width, progressWidth)
		startAngle = typedArray.getInteger(R.styleable.CircleProgressView_cpv_start_angle, startAngle)
		sweepDirection =
			typedArray.getInteger(R.styleable.CircleProgressView_cpv_sweep_angle_direct, sweepDirectionDefault)
		typedArray.recycle()

		//创建画笔
		backgroundPaint.color = backgroundColor
		backgroundPaint.isAntiAlias = true
		backgroundPaint.strokeWidth = progressWidth
		backgroundPaint.style = Paint.Style.STROKE
		progressPaint.color = progressColor
		progressPaint.isAntiAlias = true
		progressPaint.strokeWidth = progressWidth
		progressPaint.style = Paint.Style.STROKE
		// Only the progress arc gets round ends; the background stays a plain full circle.
		progressPaint.strokeCap = Paint.Cap.ROUND
	}

}
