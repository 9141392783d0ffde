/*
 * Interpolates a point along a quadratic Bezier curve from the start point to the end point, bent
 * toward the fixed control point.
 */
package me.vd.animation.evaluator

import android.animation.TypeEvaluator
import android.graphics.PointF

class BezierEvaluator(private val controlPoint: PointF) : TypeEvaluator<Any?> {
    override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any? {
        val startPoint = startValue as PointF
        val endPoint = endValue as PointF
        val point = PointF()
        // The weights are (1-t)², 2t(1-t) and t², which sum to 1. At t=0.5 the point is 0.25·start
        // + 0.5·control + 0.25·end.
        point.x = (1 - fraction) * (1 - fraction) * startPoint.x + 2 * fraction * (1 - fraction) * controlPoint.x + fraction * fraction * endPoint.x
        point.y = (1 - fraction) * (1 - fraction) * startPoint.y + 2 * fraction * (1 - fraction) * controlPoint.y + fraction * fraction * endPoint.y
        return point
    }
}
