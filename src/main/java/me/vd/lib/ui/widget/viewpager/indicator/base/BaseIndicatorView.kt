/*
 * The setters edit the held IndicatorOptions in place and return this for chaining, but they do
 * not redraw; notifyDataChanged does that. pageSize is read here when setupWithViewPager runs,
 * along with the current item, and the view registers as a page listener. Of the paging callbacks,
 * only onPageSelected acts, so the indicator jumps between pages instead of following scroll
 * offsets.
 */
package me.vd.lib.ui.widget.viewpager.indicator.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import me.vd.lib.ui.widget.viewpager.indicator.option.IndicatorOptions

/**
 * A page indicator bound to a ViewPager: it follows the selected page and redraws.
 */
abstract class BaseIndicatorView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    protected var mIndicatorOptions = IndicatorOptions()

    /**
     * Replaces the whole object, so values set earlier through the setters on the old one are
     * dropped.
     */
    open fun setIndicatorOptions(options: IndicatorOptions) {
        mIndicatorOptions = options
    }

    /**
     * requestLayout re-measures for a new page count or new sizes; invalidate repaints.
     */
    open fun notifyDataChanged() {
        requestLayout()
        invalidate()
    }

    fun setSliderColor(normalColor: Int, selectedColor: Int) = apply {
        mIndicatorOptions.normalColor = normalColor
        mIndicatorOptions.checkedColor = selectedColor
    }

    fun setSliderWidth(normalWidth: Float, checkedWidth: Float) = apply {
        mIndicatorOptions.normalWidth = normalWidth
        mIndicatorOptions.checkedWidth = checkedWidth
    }

    fun setSliderHeight(height: Float) = apply { mIndicatorOptions.sliderHeight = height }

    fun setSlideMode(mode: Int) = apply { mIndicatorOptions.slideMode = mode }

    fun setSliderGap(gap: Float) = apply { mIndicatorOptions.sliderGap = gap }

    fun setIndicatorStyle(style: Int) = apply { mIndicatorOptions.indicatorStyle = style }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Removing first keeps a repeated call from registering this listener twice.
        viewPager.removeOnPageChangeListener(this)
        viewPager.addOnPageChangeListener(this)
        // No adapter yet counts as zero pages.
        mIndicatorOptions.pageSize = viewPager.adapter?.count ?: 0
        mIndicatorOptions.currentPosition = viewPager.currentItem
        notifyDataChanged()
    }

    /**
     * Only the checked index changes and the measured width does not depend on it, so a repaint is
     * enough.
     */
    override fun onPageSelected(position: Int) {
        mIndicatorOptions.currentPosition = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
