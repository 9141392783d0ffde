/*
 * Opens local videos in a player and can play a single video path in an activity-hosted VideoView.
 * Launcher.startPlaylist records the source page, logs a view_video analytics event and hands the
 * path array, start index and page to VideoPlayerActivity rather than to this class. VideoActivity
 * itself reads a "videoPath" extra and takes audio focus before loading it. It keeps the screen on
 * only while resumed and releases the player in onDestroy.
 */
package video.downloaderbrowser.app.file.browse

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.view.WindowManager
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import me.vd.lib.videoplayer.main.VideoPlayerActivity
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.sdk.analytics.Analytics
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.file.browse.player.video.VideoView
import video.downloaderbrowser.app.home.search.download.DownloadActivity

class VideoActivity: BaseActivity() {

    companion object Launcher {

        private var sourcePage = ""

        fun start(context: Context, path: String) {
            // A single path is treated as a one-item playlist that starts at index 0.
            startPlaylist(context, arrayOf(path), 0)
        }

        /**
         * currentIndex is passed through without a check, so callers must keep it within the
         * bounds of paths.
         */
        fun startPlaylist(context: Context, paths: Array<String>, currentIndex: Int) {
            sourcePage = if (context is MainActivity) {
                context.currentPageName()
            } else if (context is DownloadActivity) {
                "download_page"
            } else if (context is NewPrivateFolderActivity) {
                "private_folder_page"
            } else {
                ""
            }
            Analytics.logEvent("view_video", Bundle())
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(VideoPlayerActivity.extraPathsKey(), paths)
            intent.putExtra(VideoPlayerActivity.extraIndexKey(), currentIndex)
            intent.putExtra(VideoPlayerActivity.extraPageKey(), sourcePage)
            context.startActivity(intent)
        }
    }

    private var videoPath: String? = null
    private var audioManager: AudioManager? = null
    /**
     * Only a permanent focus loss pauses playback; transient losses and regained focus are
     * ignored, so playback does not resume by itself.
     */
    private val audioFocusListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> videoView.pause()
            }
        }
    }

    /**
     * The view is looked up on every access rather than cached, so it is only usable after
     * setContentView has run.
     */
    private val videoView get() = findViewById<VideoView>(R.id.videoView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        videoPath = intent.getStringExtra("videoPath")
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // Without granted focus the activity stays open but no video is loaded.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return
        }
        // A missing extra also returns early, before setVideoPath is reached.
        videoView.setVideoPath(videoPath ?: return)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback and releases the underlying MediaPlayer, then gives audio focus back so
        // other audio can take over.
        videoView.also {
            it.stop()
            it.mediaPlayer.release()
        }
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    override fun onResume() {
        super.onResume()
        // This is paired with onPause, so the screen can time out only while the activity is not
        // in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the video from its current path and position, so a configuration change
        // continues from the same point instead of restarting.
        videoView?.also { videoView ->
            videoView.setupVideo(videoView.videoPath, videoView.currentPosition)
        }
    }

}
