/*
 * Drives a video player's overlay controls by wiring the seek bar and the play, lock, previous,
 * next and zoom buttons to a PlayerControl and a ControlsCallback, and fading the control and
 * title views in and out. All timing goes through one main-looper Handler. While progress updating
 * is on, progressRunnable refreshes the seek bar and time labels every second. hideRunnable hides
 * the controls three seconds after they are shown. Toggle buttons rebind their own click listener
 * on each update, so the next tap does the opposite action.
 */
package me.vd.lib.videoplayer.main.controller.controls

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import me.vd.lib.videoplayer.R
import me.vd.lib.videoplayer.util.TimeFormatter
import me.vd.lib.videoplayer.main.controls.api.ControlsVisibility
import me.vd.lib.videoplayer.main.callback.VisibilityListener
import me.vd.lib.videoplayer.main.player.PlayerControl
import me.vd.lib.videoplayer.main.controller.controls.callback.ControlsCallback

class ControlsController(
    private val player: PlayerControl?,
    private val lockListener: ControlsVisibility?,
    private val callback: ControlsCallback?,
    private val view: View,
    val titleView: View
) : VisibilityListener {

    /**
     * Starts false, so the updateLockButton(false) call in init moves it to true, which shows the
     * controls and schedules the first auto-hide.
     */
    var visible = false

    private val handler = Handler(Looper.getMainLooper())
    private val progressInterval = 1000L // 1 second
    private val hideDelay = 3000L // 3 seconds

    private val fadeInDuration = 200L
    private val fadeOutDuration = 400L

    // Runnable updates SeekBar every second
    private val progressRunnable = object : Runnable {
        // Reposts itself after each update, so it keeps running until setProgressUpdating(false)
        // removes it.
        override fun run() {
            updateProgress()
            handler.postDelayed(this, progressInterval)
        }
    }

    private val hideRunnable = Runnable {
        setControlsVisible(false, true)
    }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // Playback pauses while the thumb is dragged and resumes in onStopTrackingTouch.
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            callback?.pause()
        }

        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
            // Progress set by updateProgress arrives with fromUser false, so routine refreshes
            // never seek the player back.
            if (fromUser) {
                view.findViewById<TextView>(R.id.tvVideoCurTime).text = TimeFormatter.format(progress.toLong())
                callback?.seekTo(progress.toLong())
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            callback?.start()
        }
    }

    /**
     * Listeners are bound before the update calls, so the first state (unlocked, paused, not
     * fullscreen) gets its matching icons and click handlers.
     */
    init {
        view.setOnClickListener {
            setControlsVisible(true, true)
        }

        val seekBar = view.findViewById<SeekBar>(R.id.seekBarProgress)
        seekBar.setOnSeekBarChangeListener(seekListener)
        view.findViewById<ImageView>(R.id.ivLast).setOnClickListener {
            callback?.onPrevious()
        }
        view.findViewById<ImageView>(R.id.ivNext).setOnClickListener {
            callback?.onNext()
        }
        updateLockButton(false)
        updatePlayButton(false)
        updateLayout(false)
    }

    private fun getDuration(): Long {
        // With no player, duration and position read as 0.
        return player?.duration() ?: 0L
    }

    private fun getPosition(): Long {
        return player?.currentPosition() ?: 0L
    }

    /**
     * A visible value of true is treated as locked, which hides the controls.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        updateLockButton(visible)
    }

    fun updateProgress() {
        // With no player, the seek bar and labels keep their previous values.
        if (player == null) return
        // The seek bar range is 0 to the duration, in the same units that seekTo later receives.
        view.findViewById<SeekBar>(R.id.seekBarProgress).progress = getPosition().toInt()
        view.findViewById<SeekBar>(R.id.seekBarProgress).max = getDuration().toInt()
        view.findViewById<TextView>(R.id.tvVideoCurTime).text = TimeFormatter.format(getPosition())
        view.findViewById<TextView>(R.id.tvVideoTotalTime).text = TimeFormatter.format(getDuration())
    }

    /**
     * For example, true shows the pause icon, and a tap calls updatePlayButton(false) and then
     * player.pause().
     */
    fun updatePlayButton(isPlaying: Boolean) {
        updateProgress()
        if (isPlaying) {
            view.findViewById<ImageButton>(R.id.ivPlay).setImageResource(R.drawable.icon_video_player_pause)
            view.findViewById<ImageButton>(R.id.ivPlay).setOnClickListener {
                updatePlayButton(false)
                player?.pause()
            }
        } else {
            view.findViewById<ImageButton>(R.id.ivPlay).setImageResource(R.drawable.icon_video_player_play)
            view.findViewById<ImageButton>(R.id.ivPlay).setOnClickListener {
                updatePlayButton(true)
                player?.start()
            }
        }
    }

    /**
     * Locking hides the controls and unlocking shows them. The lock icon's tap goes back through
     * lockListener rather than changing state here.
     */
    fun updateLockButton(isLock: Boolean) {
        setControlsVisible(!isLock, true)
        if (isLock) {
            view.findViewById<ImageView>(R.id.ivLock).setImageResource(R.drawable.icon_video_player_lock)
            view.findViewById<ImageView>(R.id.ivLock).setOnClickListener {
                lockListener?.toggle(false)
            }
        } else {
            view.findViewById<ImageView>(R.id.ivLock).setImageResource(R.drawable.icon_video_player_unlock)
            view.findViewById<ImageView>(R.id.ivLock).setOnClickListener {
                lockListener?.show()
            }
        }
    }

    fun updateLayout(isInFullscreen: Boolean) {
        val filenameParams = titleView.findViewById<TextView>(R.id.tvVideoName).layoutParams as LinearLayout.LayoutParams
        // A dimension value read from resources becomes the title's layout weight, and a larger
        // one applies in fullscreen.
        filenameParams.weight = view.context.resources.getDimension(if (isInFullscreen) R.dimen.lib_media_playerPlayFileNameWidthLarge else R.dimen.lib_media_playerPlayFileNameWidth)

        val playParams = view.findViewById<ImageButton>(R.id.ivPlay).layoutParams as LinearLayout.LayoutParams
        val marin = view.context.resources.getDimension(if (isInFullscreen) R.dimen.lib_media_playerPlayButtonMarinSidesLarge else R.dimen.lib_media_playerPlayButtonMarinSides).toInt()
        playParams.setMargins(marin, 0, marin, 0)

        updateDirectionButton(isInFullscreen)
    }

    /**
     * In fullscreen the button shows zoom-in and calls onZoomIn. Otherwise it shows zoom-out and
     * calls onZoomOut.
     */
    private fun updateDirectionButton(isInFullscreen: Boolean) {
        if (isInFullscreen) {
            view.findViewById<ImageView>(R.id.ivDirection).setImageResource(R.drawable.icon_video_player_zoom_in)
            view.findViewById<ImageView>(R.id.ivDirection).setOnClickListener {
                callback?.onZoomIn()
            }
        } else {
            view.findViewById<ImageView>(R.id.ivDirection).setImageResource(R.drawable.icon_video_player_zoom_out)
            view.findViewById<ImageView>(R.id.ivDirection).setOnClickListener {
                callback?.onZoomOut()
            }
        }
    }

    fun setProgressUpdating(attach: Boolean) {
        if (attach) {
            // Removing first keeps only one copy queued, so repeated calls do not multiply the
            // update rate.
            handler.removeCallbacks(progressRunnable)
            handler.post(progressRunnable)
        } else
            handler.removeCallbacks(progressRunnable)
    }

    fun scheduleHide(attach: Boolean) {
        if (attach) {
            // Each call restarts the timer, so the hide happens three seconds after the latest
            // call.
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, hideDelay)
        } else
            handler.removeCallbacks(hideRunnable)
    }

    /**
     * animate only decides whether an auto-hide is scheduled; the fade runs either way. Calls that
     * repeat the current state return at once.
     */
    fun setControlsVisible(visible: Boolean, animate: Boolean) {
        if (this.visible == visible) return
        this.visible = visible

        if (visible) {
            scheduleHide(animate)
        } else {
            scheduleHide(false)
        }
        animateViews(visible, arrayOf(view, titleView))
    }

    /**
     * Alpha fades over 200 ms in or 400 ms out, and visibility changes only once the fade ends.
     */
    private fun animateViews(visible: Boolean, views: Array<View>) {
        for (view in views) {
            view.animate()
                .alpha(if (visible) 1f else 0f)
                .setDuration(if (visible) fadeInDuration else fadeOutDuration)
                .withEndAction(VisibilityAction(view, visible))
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden controls keep their layout space.
     */
    private class VisibilityAction(
        private val view: View,
        private val visible: Boolean
    ) : Runnable {
        override fun run() {
            view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }
}
