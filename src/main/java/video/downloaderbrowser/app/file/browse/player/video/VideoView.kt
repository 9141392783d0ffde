/*
 * Hosts a video player view that inflates its layout with a TextureView, seek bar and controller
 * overlay, and hands playback to an AbstractVideoPlayer that also receives the texture's surface
 * callbacks. play() and pause() call the player, then start or stop a periodic timer that updates
 * the elapsed-time text and seek bar, record the state and swap the button icon. A touch-down
 * anywhere shows the controller overlay, and a DelayedTimer hides it again unless the user is
 * dragging the seek bar. setVideoSize fits the texture to the screen while keeping the video's
 * aspect ratio.
 */
package video.downloaderbrowser.app.file.browse.player.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import java.io.File
import kotlinx.android.synthetic.main.view_video.view.*
import me.dt.util.screen.ScreenUtils
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.CrashReportUtils
import me.vd.lib.vdutils.utils.TimeFormatUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.timer.DelayedTimer
import video.downloaderbrowser.app.timer.PeriodicTimer

class VideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), View.OnClickListener {

    var videoWidth = 0
    var videoHeight = 0
    /**
     * Nothing in this class assigns duration, so it stays 0 until set from outside; at 0 every
     * seek targets 0 and the shown time is capped at 0.
     */
    internal var duration = 0L
    internal var currentPosition = 0L

    /**
     * 3 * 1000 gives 3000, which is the delay handed to the DelayedTimer that hides the
     * controller.
     */
    private val hideDelay: Long = 3 * 1000
    /**
     * Serves both as the timer period and as the amount added to the reported position in onTick.
     */
    private val tickInterval: Long = 1000

    internal var videoPath: String? = null

    lateinit var mediaPlayer: AbstractVideoPlayer
    private var url: String? = null

    private val progressTimer: PeriodicTimer = PeriodicTimer(tickInterval)
    private lateinit var vgControllerTimeTask: DelayedTimer

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Maps bar progress onto duration: progress 50 of max 100 with duration 200000
                // gives 0.5 * 200000 = 100000.
                val seekTime = progress * 1.0f / seekBar.getMax() * duration
                mediaPlayer.seekTo(seekTime.toLong())
                GLog.d("seekTime = $seekTime")

                // Cancels any pending hide and keeps the controller visible while dragging;
                // onStopTrackingTouch schedules the hide again.
                vgControllerTimeTask.cancel()
                vgVideoController.visibility = View.VISIBLE
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            scheduleHide()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video, this)

        setBackgroundColor(Color.BLACK)

        sbPlayProgress.isEnabled = false

        vgControllerTimeTask = DelayedTimer(hideDelay)
        mediaPlayer = VideoPlayer(this)

        // The player becomes the texture's SurfaceTextureListener, so surface availability and
        // size changes reach it directly.
        textureView.surfaceTextureListener = mediaPlayer

        sbPlayProgress.setOnSeekBarChangeListener(seekListener)
        ivPlayController.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        ivVideoOrientation.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivPlayController -> {
                // Decides from the player's own isPlaying(), not from the state field.
                if (mediaPlayer.isPlaying()) pause() else play()
            }
            R.id.ivVideoOrientation -> {
                val activity = CrashReportUtils.scanForActivity(context) ?: return
                // Only landscape switches to portrait; portrait, unspecified or any other value
                // switches to landscape.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
            R.id.ivBack -> {
                CrashReportUtils.scanForActivity(context)?.finish()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Each touch-down shows the controller and restarts the hide countdown; the event still
        // goes to super, so child views keep getting touches.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            vgVideoController.visibility = View.VISIBLE
            scheduleHide()
        }
        return super.onInterceptTouchEvent(ev)
    }

    private fun scheduleHide() {
        val vgVideoController = vgVideoController
        // Nothing is scheduled while the controller is hidden, and cancelling first leaves at most
        // one pending hide.
        if (vgVideoController.visibility == View.VISIBLE) {
            vgControllerTimeTask.cancel()
            vgControllerTimeTask.schedule(hideListener)
        }
    }

    fun getPlaySource(): String? {
        // A null or blank videoPath falls back to url.
        return if (videoPath.isNullOrBlank()) url else videoPath
    }

    fun setVideoPath(videoPath: String) {
        this.videoPath = videoPath

        // The parameter is non-null, so this only catches blank strings; the blank value is still
        // stored, but the name label is left unchanged.
        if (videoPath.isNullOrBlank()) {
            return
        }
        val file = File(videoPath)
        // Shows only the last path segment, e.g. "/sdcard/a/clip.mp4" becomes "clip.mp4".
        tvVideoName.text = file.name
    }

    /** Stops the progress updates (playback ended or the screen closes). */
    fun stop() {
        progressTimer.stop()
    }

    /** Shows the video again from a position (after a configuration change). */
    fun setupVideo(path: String?, position: Long) {
        // A null path returns before seeking, so the player's position is left as it was.
        setVideoPath(path ?: return)
        mediaPlayer.seekTo(position)
    }

    /** The released player's texture view no longer reports to it. */
    fun clearTextureView() {
        findViewById<TextureView?>(R.id.textureView)?.surfaceTextureListener = null
    }

    fun release() {
        // Only marks the view destroyed and stops progress ticks; the player object is not touched
        // here.
        state = VideoState.STATE_DESTROY
        progressTimer.stop()
    }

    internal var state: VideoState = VideoState.STATE_IDLE

    fun getTextureView(): TextureView {
        return textureView
    }

    fun getVideoState(): VideoState {
        return state
    }

    fun pause() {
        mediaPlayer.pause()
        progressTimer.stop()
        state = VideoState.STATE_PAUSED
        ivPlayController.setImageResource(R.mipmap.icon_video_play_start)
    }

    fun play() {
        mediaPlayer.play()
        progressTimer.start(progressListener)
        state = VideoState.STATE_PLAYING
        ivPlayController.setImageResource(R.mipmap.icon_video_play_pause)
    }

    private val progressListener = object : PeriodicTimer.TickListener {
        override fun onTick() {
            // The shown time runs one tick ahead and is capped: position 59000 plus 1000 gives
            // 60000, limited to duration.
            currentPosition = mediaPlayer.getCurrentPosition() + tickInterval
            if (currentPosition > duration) {
                currentPosition = duration
            }
            tvVideoCurTime.text = TimeFormatUtils.getMediaDurationHHMMSS(currentPosition)
            // The bar uses the raw position instead: 59000 of 118000 is 0.5, which at max 100 sets
            // progress 50.
            val percent: Float = mediaPlayer.getCurrentPosition() * 1.0f / mediaPlayer.getDuration()
            sbPlayProgress.progress = (percent * sbPlayProgress.getMax()).toInt()
        }
    }
    private val hideListener = object : DelayedTimer.DelayCallback {
        override fun onDelayElapsed() {
            vgVideoController.visibility = View.GONE
        }
    }

    fun setVideoSize(
        videoWidth: Int,
        videoHeight: Int
    ) {
        // A zero dimension returns early, keeping the previous size and layout.
        if (videoWidth == 0 || videoHeight == 0) {
            return
        }
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight

        var viewWidth: Int = ScreenUtils.getScreenWidth(context)
        var viewHeight: Int = ScreenUtils.getScreenHeight(context)
        val widthF = viewWidth.toFloat()
        val heightF = viewHeight.toFloat()

        // Portrait screen 1080x1920 with a 1920x1080 video gives ratios 0.5625 and 1.78, so the
        // height becomes 1080 / 1.78 = 607; a wider screen narrows the width instead.
        val sizeRatioF = (videoWidth * 1.0F) / videoHeight
        val viewRatioF = (widthF * 1.0F) / heightF

        if ((viewRatioF > sizeRatioF)) {
            viewWidth = (heightF * sizeRatioF).toInt();
        } else {
            viewHeight = (widthF / sizeRatioF).toInt();
        }

        val videoLp: ViewGroup.LayoutParams = textureView.layoutParams
        videoLp.width = viewWidth
        videoLp.height = viewHeight
        // Assigning the layout params back makes the view lay out again at the new size.
        textureView.layoutParams = videoLp
    }
}
