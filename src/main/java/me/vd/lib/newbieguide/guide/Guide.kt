/*
 * show builds a MaskView, inflates the guide layout into it, wires the click actions and adds it
 * over the decor view; dismiss removes it again. The mask paints a dim colour and, on every draw,
 * asks each highlight's Component to clear a hole at the view's current place.
 */
package me.vd.lib.newbieguide.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.vd.lib.newbieguide.component.Component
import me.vd.lib.vdutils.utils.CrashReportUtils

/**
 * A guide over the whole window: a dim mask with holes over the highlighted views, the guide
 * layout on top, and click actions that close the guide and then run.
 */
class Guide internal constructor(
    private val context: Context?,
    private val highlights: List<Pair<View, Component>>,
    private val layoutId: Int,
    private val clickActions: Map<Int, Runnable>
) {
    private var mask: MaskView? = null

    /**
     * True only while the mask is attached, so it turns false after dismiss or if the decor view
     * drops the mask.
     */
    val isShowing: Boolean
        get() = mask?.parent != null

    /** Does nothing without an Activity behind the context. */
    fun show() {
        val activity: Activity = context?.let { CrashReportUtils.scanForActivity(it) } ?: return
        // Prevents a second mask over the first.
        if (isShowing) return
        val decor = activity.window.decorView as ViewGroup
        val maskView = MaskView(activity, highlights)
        if (layoutId != 0) {
            LayoutInflater.from(activity).inflate(layoutId, maskView, true)
        }
        for ((id, action) in clickActions) {
            // Ids missing from the layout are skipped. Because dismiss runs first, isShowing is
            // already false when the action runs, so the action can show another guide.
            maskView.findViewById<View>(id)?.setOnClickListener {
                dismiss()
                action.run()
            }
        }
        decor.addView(maskView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mask = maskView
    }

    fun dismiss() {
        mask?.let { (it.parent as? ViewGroup)?.removeView(it) }
        mask = null
    }

    @SuppressLint("ViewConstructor")
    private class MaskView(context: Context, private val highlights: List<Pair<View, Component>>) : FrameLayout(context) {
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        init {
            // FrameLayout skips onDraw unless this flag is cleared. The software layer gives the
            // mask its own bitmap, so CLEAR erases only the mask's pixels and the page below shows
            // through.
            setWillNotDraw(false)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The mask takes every touch so the page below cannot be used while the guide shows.
            isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(MASK_COLOR)
            val maskLocation = IntArray(2)
            getLocationInWindow(maskLocation)
            val location = IntArray(2)
            for ((view, component) in highlights) {
                view.getLocationInWindow(location)
                // Positions are relative to the mask: a view at window (100, 300) under a mask at
                // (0, 75) gets a hole starting at (100, 225).
                val left = (location[0] - maskLocation[0]).toFloat()
                val top = (location[1] - maskLocation[1]).toFloat()
                component.drawHighlight(canvas, RectF(left, top, left + view.width, top + view.height), clearPaint)
            }
        }
    }

    private companion object {
        /**
         * ARGB black with alpha 0xB3, about 70% opaque.
         */
        const val MASK_COLOR = 0xB3000000.toInt()
    }
}
