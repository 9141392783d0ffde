/*
 * Provides a small player bar that shows the current track name, progress and play state, with
 * play/pause, previous, next and close controls. It follows MusicPlayer through playerListener,
 * which is subscribed while the view is not GONE and dropped when it is hidden or detached.
 * Tapping play while nothing is playing first starts MusicService if it is not running, so
 * playback gets its foreground notification.
 */
package video.downloaderbrowser.app.file.browse.player.music

import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.android.synthetic.main.view_music_player.view.*
import me.vd.lib.vdutils.utils.CrashReportUtils
import video.downloaderbrowser.app.R

class MusicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Progress values are narrowed from Long to Int for setProgress, and completion sets the
     * progress to 100, the value shown for a finished track.
     */
    private val playerListener = object : MusicPlayer.Listener {
        override fun onStarted() {
            // Sets the pause icon directly on the inner ImageView, while every other event uses
            // showPlayIcon.
            musicPlayView.findViewById<ImageView>(R.id.ivPlayController).setImageResource(R.mipmap.icon_music_play_card_pause)
            tvAudioName.text = MusicPlayer.getInstance().currentAudio?.mediaName
        }

        override fun onPaused() {
            musicPlayView.showPlayIcon()
        }

        override fun onCompleted() {
            musicPlayView.setProgress(100)
            musicPlayView.showPlayIcon()
        }

        override fun onStopped() {
            musicPlayView.showPlayIcon()
        }

        override fun onProgress(progress: Long) {
            musicPlayView.setProgress(progress.toInt())
        }
    }

    /**
     * The synthetic view properties used below only resolve after this inflate.
     */
    init {
        View.inflate(context, R.layout.view_music_player, this)
        musicPlayView.setOnClickListener(this)
        ivAudioPre.setOnClickListener(this)
        ivAudioClose.setOnClickListener(this)
        ivAudioNext.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.musicPlayView -> {
                if (MusicPlayer.getInstance().isPlaying()) {
                    MusicPlayer.getInstance().pause()
                } else {
                    // When the service is not running, it is started first, as a foreground
                    // service on Android O and later. The listener is registered before play so
                    // the bar tracks the new playback.
                    if (!CrashReportUtils.isServiceExisted(context, MusicService::class.java.name)) {
                        val intent = Intent(context, MusicService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                        registerListener()
                        MusicPlayer.getInstance().play()
                    } else {
                        MusicPlayer.getInstance().play()
                    }
                }
            }
            R.id.ivAudioClose -> {
                // Hiding goes through the overridden setVisibility, which also unsubscribes
                // playerListener; playback is paused, but the player is not released.
                visibility = View.GONE
                if (MusicPlayer.getInstance().isPlaying()) {
                    MusicPlayer.getInstance().pause()
                }
            }
            R.id.ivAudioNext -> MusicPlayer.getInstance().next()
            R.id.ivAudioPre -> MusicPlayer.getInstance().previous()
        }
    }

    /**
     * Any value other than GONE, including INVISIBLE, keeps the view subscribed to player events.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.GONE) {
            unregisterListener()
        } else {
            registerListener()
        }
    }

    /**
     * Detaching also unsubscribes, so the singleton player keeps no reference to a removed view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterListener()
    }

    private fun registerListener() {
        MusicPlayer.getInstance().addListener(this.playerListener)
    }

    private fun unregisterListener() {
        MusicPlayer.getInstance().removeListener(this.playerListener)
    }

}
