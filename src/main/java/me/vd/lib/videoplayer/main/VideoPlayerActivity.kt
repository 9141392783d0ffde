/*
 * Reads file paths and a start index from the intent and opens one file at a time in the player;
 * previous and next move along the array and stop at its ends. Drawing starts once the
 * TextureView's surface exists. Each prepared or size-changed event rescales the view to the
 * video's ratio. The control bar and gesture controllers call back here for playback, seeking,
 * orientation, volume and brightness, and both listen to the lock overlay. Player events come back
 * through playerListener to switch the play button and progress ticking.
 */
package me.vd.lib.videoplayer.main

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import kotlin.math.roundToInt
import me.vd.lib.videoplayer.R
import me.vd.lib.videoplayer.main.callback.model.ProgressState
import me.vd.lib.videoplayer.main.controller.controls.ControlsController
import me.vd.lib.videoplayer.main.controller.controls.callback.ControlsCallback
import me.vd.lib.videoplayer.main.controller.touch.TouchController
import me.vd.lib.videoplayer.main.controller.touch.listener.TouchGestureListener
import me.vd.lib.videoplayer.main.controls.AutoHideController
import me.vd.lib.videoplayer.main.player.MediaPlayerWrapper
import me.vd.lib.videoplayer.main.player.listener.PlayerListener
import me.vd.lib.videoplayer.main.player.model.MediaFileInfo

/**
 * Plays a list of local videos from the given index: the control bar (ControlsController), the
 * drag gestures on the picture (TouchController) and the lock overlay (AutoHideController) drive
 * one MediaPlayerWrapper, which draws on the TextureView.
 */
class VideoPlayerActivity : Activity(), ControlsCallback, TouchGestureListener,
    TextureView.SurfaceTextureListener {

    companion object {
        private const val EXTRA_PATHS = "extra_paths"
        private const val EXTRA_INDEX = "extra_index"
        private const val EXTRA_PAGE = "extra_page"

        @JvmStatic
        fun extraPathsKey() = EXTRA_PATHS

        @JvmStatic
        fun extraIndexKey() = EXTRA_INDEX

        @JvmStatic
        fun extraPageKey() = EXTRA_PAGE
    }

    private lateinit var player: MediaPlayerWrapper
    private lateinit var controls: ControlsController
    private lateinit var touch: TouchController
    private lateinit var lock: AutoHideController
    private lateinit var audioManager: AudioManager
    private lateinit var textureView: TextureView
    /**
     * Empty when the intent has no paths, and open then loads nothing.
     */
    private var paths: Array<String> = emptyArray()
    private var index = 0
    /**
     * Kept so onDestroy can release it; null until the texture is available.
     */
    private var surface: Surface? = null
    /**
     * Replaced on each prepared or size-change event; a zero width or height makes fitVideo do
     * nothing.
     */
    private var videoInfo = MediaFileInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the screen awake for the whole activity, paused or playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.lib_video_player_activity_main)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        paths = intent.getStringArrayExtra(EXTRA_PATHS) ?: emptyArray()

        // playerListener is a property initialised with the activity, so it already exists when
        // passed here.
        player = MediaPlayerWrapper(playerListener)
        lock = AutoHideController(findViewById(R.id.ivLockOverlay))
        controls = ControlsController(player, lock, this, findViewById(R.id.llControls), findViewById(R.id.llTitle))
        touch = TouchController(player, lock, this, findViewById(R.id.flTouch))
        // Registers both controllers for the lock overlay's events.
        lock.addListener(controls).addListener(touch)

        textureView = findViewById(R.id.textureView)
        // The surface arrives after layout, so open has usually given the player its data source
        // before onSurfaceTextureAvailable hands it a surface.
        textureView.surfaceTextureListener = this
        // A missing index extra opens the first path.
        open(intent.getIntExtra(EXTRA_INDEX, 0))
    }

    private fun open(position: Int) {
        // Out-of-range positions are ignored and the index stays, so onPrevious at the first video
        // and onNext at the last do nothing.
        if (position !in paths.indices) return
        index = position
        val file = File(paths[position])
        // onBackPressed reports this same title text.
        findViewById<TextView>(R.id.tvVideoName).text = file.name
        player.setDataSource(MediaFileInfo(file.path, file.name))
    }

    override fun onPause() {
        super.onPause()
        // Nothing here restarts playback on resume; the user starts it again.
        player.pause()
    }

    /** Reports leaving the video for the page it was opened from (extraPageKey). */
    override fun onBackPressed() {
        // With no tracker loaded nothing is reported; a missing page extra is reported as an empty
        // string.
        ServiceLoader.load(IDataTracker::class.java)
            ?.onVideoBack(intent.getStringExtra(EXTRA_PAGE) ?: "", findViewById<TextView>(R.id.tvVideoName).text.toString())
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the control bar's progress updates and pending hide first, then frees the player
        // and finally the surface it drew on.
        controls.setProgressUpdating(false)
        controls.scheduleHide(false)
        player.release()
        surface?.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posted so fitVideo runs after the new layout, when the parent has its rotated size; read
        // at once it would still give the old width and height.
        textureView.post { fitVideo() }
    }

    /** Scales the picture to the largest size of the video's aspect ratio that fits the screen. */
    private fun fitVideo() {
        val parent = textureView.parent as View
        // Any zero size returns early, which also avoids a division by zero below.
        if (videoInfo.width == 0 || videoInfo.height == 0 || parent.width == 0 || parent.height == 0) return
        val ratio = videoInfo.getAspectRatio()
        val params = textureView.layoutParams
        // If the screen is wider than the video, height fills and width follows; otherwise width
        // fills. With ratio 1.333, a 1920x1080 parent gives 1440x1080 and a 1080x1920 parent gives
        // 1080x810.
        if (parent.width / parent.height.toFloat() > ratio) {
            params.height = parent.height
            params.width = (parent.height * ratio).toInt()
        } else {
            params.width = parent.width
            params.height = (parent.width / ratio).toInt()
        }
        textureView.layoutParams = params
    }

    // TextureView.SurfaceTextureListener
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // The Surface wraps the texture so the player renders into the TextureView; the latest one
        // is kept for release in onDestroy.
        val newSurface = Surface(texture)
        surface = newSurface
        player.setSurface(newSurface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    /** The player's events; a separate object since Activity has its own onStart and onPause. */
    private val playerListener = object : PlayerListener {
        override fun onStart() {
            controls.updatePlayButton(true)
            controls.setProgressUpdating(true)
        }

        // Refreshes progress once for the new video before any tick, and fits the view to its
        // size.
        override fun onPrepared(info: MediaFileInfo) {
            videoInfo = info
            controls.updateProgress()
            fitVideo()
        }

        // the bar and the drag indicator already show the target; the player reports it once there
        override fun onSeek() {}

        override fun onVideoSizeChanged(info: MediaFileInfo) {
            videoInfo = info
            fitVideo()
        }

        override fun onPause() {
            controls.setProgressUpdating(false)
            controls.updatePlayButton(false)
        }

        // Completion is handled like a pause: ticking stops and the button shows the stopped
        // state.
        override fun onCompletion() {
            controls.setProgressUpdating(false)
            controls.updatePlayButton(false)
        }
    }

    // ControlsCallback and TouchGestureListener
    override fun start() {
        player.start()
    }

    override fun pause() {
        player.pause()
    }

    override fun seekTo(msec: Long) {
        player.seekTo(msec, false)
    }

    override fun onPrevious() {
        open(index - 1)
    }

    override fun onNext() {
        open(index + 1)
    }

    override fun onZoomOut() {
        // Sensor landscape follows the device to either landscape side, and the control bar
        // switches to its landscape layout at once.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        controls.updateLayout(true)
    }

    override fun onZoomIn() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        controls.updateLayout(false)
    }

    override fun onTouchStart() {
        // Each touch start flips the control bar between shown and hidden.
        controls.setControlsVisible(!controls.visible, true)
    }

    override fun onTouchEnd() {
        // Touch end flips between play and pause according to the player's current state.
        if (player.isPlaying()) player.pause() else player.start()
    }

    /**
     * The controllers get their Context through this property: the activity itself.
     */
    override val context: Context
        get() = this

    override fun setVolume(volume: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Maps 0..1 onto the stream's steps with rounding: max 15 and volume 0.5 give 7.5, rounded
        // to 8. Flag 0 shows no system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume * max).roundToInt(), 0)
    }

    override fun setBrightness(brightness: Float) {
        // Window brightness affects only this window, not the system setting; reassigning
        // attributes is what applies it.
        window.attributes = window.attributes.apply { screenBrightness = brightness }
    }

    /** The screen brightness, 0..1 (left half of the picture). */
    override val startRange: ProgressState
        get() {
            var current = window.attributes.screenBrightness
            // A negative value means the window follows the system, so the system setting in
            // 0..255 is read and scaled; the fallback 128 gives about 0.50.
            if (current < 0) {
                current = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
            }
            return ProgressState(0f, 1f, current)
        }

    /** The music volume, 0..1 (right half of the picture). */
    override val endRange: ProgressState
        get() {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Current steps over max steps: 7 of 15 gives about 0.47.
            return ProgressState(0f, 1f, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat())
        }
}
