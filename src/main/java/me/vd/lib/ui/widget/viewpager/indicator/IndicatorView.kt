/*
 * Hands the measuring, layout, drawing and option changes of a view-pager indicator to an
 * IndicatorDrawer built from the base class's mIndicatorOptions. Every override here is final, so
 * subclasses cannot route around the drawer. notifyDataChanged swaps in a drawer built from the
 * current options before calling the base implementation, so a measure or draw that follows uses
 * the new drawer.
 */
package me.vd.lib.ui.widget.viewpager.indicator

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import me.vd.lib.ui.widget.viewpager.indicator.drawer.IndicatorDrawer
import me.vd.lib.ui.widget.viewpager.indicator.option.IndicatorOptions
import me.vd.lib.ui.widget.viewpager.indicator.base.BaseIndicatorView

class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseIndicatorView(context, attrs, defStyleAttr) {

    // Nullable because the base class may call overridden members before this field is initialized
    private var drawer: IndicatorDrawer? = IndicatorDrawer(mIndicatorOptions)


    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        drawer?.onLayout(changed, left, top, right, bottom)
    }


    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measure = drawer!!.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The drawer's size replaces the size super.onMeasure set, so the indicator's dimensions
        // come from the drawer.
        setMeasuredDimension(measure.measureWidth, measure.measureHeight)
    }

    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer?.onDraw(canvas)
    }


    final override fun setIndicatorOptions(options: IndicatorOptions) {
        super.setIndicatorOptions(options)
        drawer?.setIndicatorOptions(options)
    }

    final override fun notifyDataChanged() {
        drawer = IndicatorDrawer(mIndicatorOptions)
        super.notifyDataChanged()
    }


}
