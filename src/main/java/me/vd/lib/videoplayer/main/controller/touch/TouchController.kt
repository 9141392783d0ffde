/*
 * Turns touches on a player view into three kinds of drag (horizontal seek, brightness on the left
 * half, volume on the right half) plus single and double taps. TouchController swaps the view's
 * touch listener whenever controls visibility changes. While the controls are shown, any touch
 * only hides them. Otherwise each event goes first to TouchHandler, and only when it returns false
 * to a GestureDetector that turns taps into touchActions calls. TouchHandler is a small state
 * machine: ACTION_DOWN records the start point and builds hit rectangles, the first qualifying
 * ACTION_MOVE locks touchType, later moves apply deltas from the start point, and ACTION_UP or
 * ACTION_CANCEL hides the indicators and returns to NONE.
 */
package me.vd.lib.videoplayer.main.controller.touch

import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.abs

import me.vd.lib.videoplayer.R
import me.vd.lib.videoplayer.util.TimeFormatter
import me.vd.lib.videoplayer.main.controls.api.ControlsVisibility
import me.vd.lib.videoplayer.main.callback.VisibilityListener
import me.vd.lib.videoplayer.main.callback.model.ProgressState
import me.vd.lib.videoplayer.main.callback.model.TimeRange
import me.vd.lib.videoplayer.main.player.PlayerControl
import me.vd.lib.videoplayer.main.controller.touch.listener.TouchGestureListener
import me.vd.lib.videoplayer.main.controller.touch.type.PlayerTouchType

/**
 * player may be null; duration and position then read as 0.
 */
class TouchController(
    private val player: PlayerControl?,
    private val callback: ControlsVisibility?,
    private val touchActions: TouchGestureListener,
    private val view: View
) : VisibilityListener {

    /**
     * Because of the short-circuit in the touch listener, this detector sees only events
     * TouchHandler declined: ACTION_DOWN, ACTION_UP and moves made before a gesture type is
     * locked.
     */
    private val gestureDetector = GestureDetector(touchActions.context, GestureListener())

    val touchHandler = TouchHandler()

    init {
        // Starts in hidden-controls mode, so gestures work as soon as the controller is built.
        onVisibilityChanged(false)
    }

    /**
     * Each call replaces the previous listener, so exactly one of the two modes is active at a
     * time.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            // 控制条显示的时候controller不消耗触摸事件但能收到触摸事件，可以使用这一个来关闭控制条
            return view.setOnTouchListener { _, _ ->
                callback?.toggle(false)
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after the controls are hidden.
                false
            }
        }
        view.setOnTouchListener { _, event ->
            touchHandler.onTouch(view, event) || gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * lowBound is the most movement in pixels allowed on the cross axis and upBound the least
     * needed on the main axis; with the defaults a seek needs |dx| > 20 and |dy| < 20.
     */
    data class PlayerMoveBound(
        val lowBound: Int = 20,
        var upBound: Int = lowBound
    )

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Single tap calls onTouchStart and double tap calls onTouchEnd; returning true marks both
         * as handled.
         */
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            touchActions.onTouchStart()
            return true
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            touchActions.onTouchEnd()
            return true
        }
    }

    inner class TouchHandler : View.OnTouchListener {
        /**
         * Set only on ACTION_DOWN. Every move delta is measured from here, not from the previous
         * event, so each move gives the total offset of the drag.
         */
        private var startX = 0f
        private var startY = 0f

        /**
         * Built on the first ACTION_DOWN from the view size at that moment, and kept until reset()
         * clears them so that the next ACTION_DOWN rebuilds them.
         */
        private var progressBounds: Rect? = null
        private var lightBounds: Rect? = null
        private var volumeBounds: Rect? = null

        /**
         * Stays NONE until a move matches one of the zones, then is locked until ACTION_UP or
         * ACTION_CANCEL.
         */
        private var touchType: PlayerTouchType = PlayerTouchType.NONE

        // 拖动进度时进度与位移的比例值
        private val progressScale = 1f

        // 调节声量范围时进度与位移的比例
        private val volumeScale = 4.4f

        // 调节亮度范围时进度与位移比例
        private val lightScale = 4.4f

        // 调节声量或亮度时，位移比例超过此值才生效
        private val threshold = 0.01f


        // 判断为拖动进度的边缘信息类
        private var progressBound = PlayerMoveBound()

        // 判断为调节亮度声量的边缘信息类
        private var adjustBound = PlayerMoveBound()

        // 拖动进度的状态信息类
        private var progressInfo = TimeRange()

        // 调节声量的状态信息类
        private var volumeInfo = ProgressState()

        // 调节亮度的状态信息类
        private var lightInfo = ProgressState()

        /**
         * Clears only the hit rectangles; touchType and the ranged flags are left untouched.
         */
        fun reset() {
            progressBounds = null
            lightBounds = null
            volumeBounds = null
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val width = v?.width ?: 0
            val height = v?.height ?: 0
            // A zero-sized view or a null event is not consumed, so it falls through to the
            // GestureDetector.
            if (width == 0 || height == 0 || event == null) {
                return false
            }
            val action = event.actionMasked
            when (action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (touchType) {
                        PlayerTouchType.TOUCH_PROGRESS -> {
                            setTimeIndicatorVisible(false)
                            // Resumes the playback that was paused when the seek gesture locked.
                            touchActions.start()
                        }

                        PlayerTouchType.TOUCH_VOLUME -> {
                            setAdjustIndicatorVisible(false)
                        }

                        PlayerTouchType.TOUCH_LIGHT -> {
                            setAdjustIndicatorVisible(false)
                        }

                        else -> {}
                    }
                    touchType = PlayerTouchType.NONE
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - startX
                    val dy = event.y - startY
                    when (touchType) {
                        PlayerTouchType.NONE -> {
                            // The rectangles exist here because ACTION_DOWN built them. Checks run
                            // in order and a later match overwrites an earlier one. Seek needs a
                            // horizontal drag and adjust needs a vertical one, so they cannot both
                            // match. Rect.contains excludes the right edge, so x = width/2 falls
                            // only in the volume zone. Example, view 1000x600: drag from (700,300)
                            // to (705,340) gives dx 5 < 20 and dy 40 > 20 inside volumeBounds
                            // (500,100,1000,500), so TOUCH_VOLUME.
                            val isProgress = progressBounds!!.contains(
                                event.x.toInt(),
                                event.y.toInt()
                            ) && abs(dy) < progressBound.lowBound && abs(dx) > progressBound.upBound
                            if (isProgress) {
                                touchType = PlayerTouchType.TOUCH_PROGRESS
                                touchActions.pause()
                            }
                            val isVolume = volumeBounds!!.contains(
                                event.x.toInt(),
                                event.y.toInt()
                            ) && abs(dx) < adjustBound.lowBound && abs(dy) > adjustBound.upBound
                            if (isVolume) {
                                touchType = PlayerTouchType.TOUCH_VOLUME
                            }
                            val isLight = lightBounds!!.contains(
                                event.x.toInt(),
                                event.y.toInt()
                            ) && abs(dx) < adjustBound.lowBound && abs(dy) > adjustBound.upBound
                            if (isLight) {
                                touchType = PlayerTouchType.TOUCH_LIGHT
                            }
                            // Returning false while nothing is locked lets the GestureDetector
                            // keep seeing the move.
                            return touchType != PlayerTouchType.NONE
                        }

                        PlayerTouchType.TOUCH_PROGRESS -> {
                            // Example: width 1000, dx 250 gives fraction 0.25; with a 600000 ms
                            // duration the delta is 150000, so from a base of 60000 the target is
                            // 210000, then clamped.
                            val fraction = dx / width
                            val dratio = abs(fraction)
                            if (dratio > 0.01) {
                                // ACTION_DOWN clears ranged. While it is false, the base is
                                // rebuilt from the current duration and position, so offsets apply
                                // to where playback stood when the drag began.
                                if (!progressInfo.ranged) {
                                    progressInfo = TimeRange(
                                        getDuration(this@TouchController),
                                        player?.currentPosition() ?: 0L
                                    )
                                }
                                val deltarange = progressInfo.maxMillis * (fraction * progressScale)
                                // Keeps the seek target between minMillis and maxMillis.
                                progressInfo.durationMillis = TimeFormatter.clamp(
                                    (progressInfo.currentMillis + deltarange).toLong(),
                                    progressInfo.maxMillis,
                                    progressInfo.minMillis
                                )
                                // A percent is worked out in parallel to drive the progress bar;
                                // it passes through Long for clamp and is converted back to Int.
                                val deltapercent =
                                    (fraction * progressScale) * progressInfo.maxPercent
                                progressInfo.durationPercent = TimeFormatter.clamp(
                                    (progressInfo.currentPercent + deltapercent).toLong(),
                                    progressInfo.maxPercent.toLong(),
                                    progressInfo.minPercent.toLong()
                                ).toInt()
                                // Seeks on every qualifying move, not only on release.
                                touchActions.seekTo(progressInfo.durationMillis)
                                setTimeIndicatorVisible(true)
                                view.findViewById<TextView>(R.id.tvTouchCurrentProgress).text =
                                    TimeFormatter.format(progressInfo.durationMillis)
                                view.findViewById<TextView>(R.id.tvTouchTotalProgress).text =
                                    TimeFormatter.format(
                                        getDuration(this@TouchController)
                                    )
                                view.findViewById<ProgressBar>(R.id.pbTouchProgress).progress =
                                    progressInfo.durationPercent
                                view.findViewById<ProgressBar>(R.id.pbTouchProgress).max =
                                    progressInfo.maxPercent
                            }
                        }

                        PlayerTouchType.TOUCH_VOLUME -> {
                            // Negated so an upward drag (negative dy) raises the value. Example:
                            // height 600, dy -60 gives fraction 0.1, passed as 0.44 after
                            // volumeScale. A threshold of 0.01 needs at least 6 px of travel.
                            val fraction = -dy / height
                            val dratio = abs(fraction)
                            if (dratio > threshold) {
                                if (!volumeInfo.ranged) {
                                    // The volume base comes from endRange and is set once per
                                    // gesture while ranged is false.
                                    volumeInfo = touchActions.endRange
                                }
                                // The scaled fraction goes to ProgressState, whose progress sets
                                // the volume and whose percent fills the bar.
                                volumeInfo.setFraction(fraction * volumeScale)
                                touchActions.setVolume(volumeInfo.progress)
                                setAdjustIndicatorVisible(true)
                                // The icon switches to the off image at zero or below.
                                if (volumeInfo.progress <= 0f) {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_audio_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_audio_on)
                                }
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).progress =
                                    volumeInfo.percent
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).max =
                                    volumeInfo.maxPercent
                            }
                        }

                        PlayerTouchType.TOUCH_LIGHT -> {
                            val fraction = -dy / height
                            val dratio = abs(fraction)
                            if (dratio > threshold) {
                                if (!lightInfo.ranged) {
                                    // Mirrors the volume path, but with startRange as the base,
                                    // lightScale, and setBrightness.
                                    lightInfo = touchActions.startRange
                                }
                                lightInfo.setFraction(fraction * lightScale)
                                touchActions.setBrightness(lightInfo.progress)
                                setAdjustIndicatorVisible(true)
                                if (lightInfo.progress <= 0f) {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_light_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_light_on)
                                }
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).progress =
                                    lightInfo.percent
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).max =
                                    lightInfo.maxPercent
                            }
                        }
                    }
                    // Once a type is locked, every move is consumed, so the GestureDetector never
                    // sees these moves.
                    return true
                }

                MotionEvent.ACTION_DOWN -> {
                    // This branch falls through to return false, so the GestureDetector also gets
                    // ACTION_DOWN, which it needs to detect taps.
                    startX = event.x
                    startY = event.y
                    if (progressBounds == null) {
                        progressBounds = Rect(0, 0, width, height)
                    }
                    // 亮度区域的判断范围为左侧，由上往下滑动
                    if (lightBounds == null) {
                        // Integer division: with height 600 the interval is 100, so the brightness
                        // and volume zones cover y from 100 to 500, leaving the top and bottom
                        // sixths out.
                        val interval = height / 6
                        lightBounds = Rect(
                            0, interval * 1,
                            width / 2, interval * 5
                        )
                    }
                    // 声量区域的判断范围为右侧，由上往下滑动
                    if (volumeBounds == null) {
                        val interval = height / 6
                        volumeBounds = Rect(
                            width / 2, interval * 1,
                            width, interval * 5
                        )
                    }
                    // Clearing ranged makes the next drag re-read its base values instead of
                    // reusing those of the last gesture.
                    progressInfo.ranged = false
                    volumeInfo.ranged = false
                    lightInfo.ranged = false
                }
            }
            return false
        }

        /**
         * Switches only between VISIBLE and INVISIBLE; a wrapper that is GONE is left unchanged.
         */
        private fun setTimeIndicatorVisible(visible: Boolean) {
            if (visible) {
                if (view.findViewById<View>(R.id.llTimeIndicatorWrapper).visibility == View.INVISIBLE) {
                    view.findViewById<View>(R.id.llTimeIndicatorWrapper).visibility = View.VISIBLE
                }
            } else {
                if (view.findViewById<View>(R.id.llTimeIndicatorWrapper).visibility == View.VISIBLE) {
                    view.findViewById<View>(R.id.llTimeIndicatorWrapper).visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Same rule as the time indicator, applied to the shared wrapper used by both the volume
         * and brightness drags.
         */
        private fun setAdjustIndicatorVisible(visible: Boolean) {
            if (visible) {
                if (view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility == View.INVISIBLE) {
                    view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility =
                        View.VISIBLE
                }
            } else {
                if (view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility == View.VISIBLE) {
                    view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility =
                        View.INVISIBLE
                }
            }
        }
    }

    private companion object {

        /**
         * Returns 0 when there is no player, which makes the seek range empty.
         */
        private fun getDuration(controller: TouchController): Long {
            return controller.player?.duration() ?: 0L
        }
    }

}
