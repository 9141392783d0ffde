/*
 * Detects a downward drag on a view and reports it once per gesture through the callback held by
 * SwipeHost. SwipeTouchListener stores the touch-down point and compares each move against it. On
 * the first move that goes far enough down while staying inside a narrow sideways band, it calls
 * onSwipeDown. It then consumes the rest of that gesture's moves until the next down resets it.
 */
package me.vd.lib.audio.player.ui.view

import android.view.MotionEvent
import android.view.View

import kotlin.math.abs

class SwipeHost(val callback: SwipeCallback) {

    class SwipeTouchListener(private val host: SwipeHost) : View.OnTouchListener {

        /**
         * -1 means the view has not been measured yet; the size is read lazily on the first touch,
         * so these defaults only hold until then.
         */
        private var viewWidth: Int = -1
        private var viewHeight: Int = -1
        private var horizontalThreshold: Int = 100
        private var verticalThreshold: Int = 200

        private var downX = 0f
        private var downY = 0f
        private var swipeTriggered = false

        // slop (px) - 下滑时允许的水平偏移
        private val horizontalSlop = 50

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (viewWidth <= 0) {
                viewWidth = v.width
                horizontalThreshold = viewWidth / 3
            }
            // A zero height keeps this branch retrying on later touches; a view 800 px tall gives
            // a vertical threshold of 800 / 4 = 200 px.
            if (viewHeight <= 0) {
                viewHeight = v.height
                verticalThreshold = v.height / 4
            }
            val action = event.actionMasked

            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Each new gesture clears the flag, so every gesture can fire the callback
                    // once.
                    swipeTriggered = false
                    downX = event.x
                    downY = event.y
                    // DOWN 时不消费事件
                    return false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Because DOWN is not consumed, MOVE events reach this listener only if the
                    // view's own onTouchEvent took the DOWN.
                    if (swipeTriggered) return true // 已触发后阻止后续事件

                    val dx = event.x - downX
                    val dy = event.y - downY

                    // 竖向下滑检测：水平位移小于容差，且向下位移超过阈值
                    if (abs(dx) < horizontalSlop && dy > verticalThreshold) {
                        swipeTriggered = true
                        host.callback.onSwipeDown()
                        return true
                    }
                    // Moves that do not meet the test are passed on untouched, so the view keeps
                    // its normal scrolling or clicking.
                    return false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // 释放时不消费事件
                    return false
                }
            }
            return false
        }

    }

}
