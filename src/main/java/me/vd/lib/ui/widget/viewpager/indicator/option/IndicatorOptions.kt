/*
 * Plain mutable holder. Sizes default to 0, so the drawer measures and paints nothing until widths
 * and height are set; colours are ARGB ints.
 */
package me.vd.lib.ui.widget.viewpager.indicator.option

/**
 * Colours, sizes (px) and state of a page indicator; slideMode and indicatorStyle are kept as given.
 */
class IndicatorOptions {
    var normalColor = 0xFFCCCCCC.toInt()
    var checkedColor = 0xFF2F6BFF.toInt()
    var normalWidth = 0f
    var checkedWidth = 0f
    var sliderHeight = 0f
    var sliderGap = 0f
    var slideMode = 0
    var indicatorStyle = 0
    var pageSize = 0
    var currentPosition = 0
}
