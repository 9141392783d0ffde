/*
 * Plays a video on a TextureView surface through an Android MediaPlayer, acting as the player
 * behind a VideoView. When the view's surface texture first becomes available, the player is
 * created, given the view's play source and prepared asynchronously; onPrepared then starts
 * playback and fills in the total-time label and the seek bar. The surface texture is kept in the
 * surfaceTexture field, so later availability callbacks reattach it instead of reopening the
 * source. release() tears down the player, then the view, then the texture. Playing and pausing
 * also switch the download service's write control on and off.
 */
package video.downloaderbrowser.app.file.browse.player.video

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Surface
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import me.vd.lib.download.utils.filedownloader.FileDownloadServiceProxy
import me.vd.lib.vdutils.utils.TimeFormatUtils
import video.downloaderbrowser.app.R
import java.io.IOException

/**
 * Every MediaPlayer callback below comes from the instance created in onSurfaceTextureAvailable,
 * which registers this object for all seven listener interfaces.
 */
class VideoPlayer(videoView: VideoView) : AbstractVideoPlayer(videoView),
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private var downloader = FileDownloadServiceProxy.getImpl()

    /**
     * Created on the first available surface and set back to null by release(), so each call on it
     * goes through ?. and does nothing before setup or after release.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun play() {
        setFullVolume()
        mediaPlayer?.start()
        // Passes 512000 to the downloader's write control while the video plays; pause() and
        // onCompletion() clear it again.
        this.downloader.setWriteContriol(512000)
    }

    override fun pause() {
        mediaPlayer?.pause()
        this.downloader.clearWriteConrol()
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying == true
    }

    override fun seekTo(pos: Long) {
        // On API 26 and later, SEEK_CLOSEST seeks to the frame nearest pos rather than only to a
        // sync frame; older versions take an Int position, so pos is truncated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer?.seekTo(pos, MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer?.seekTo(pos.toInt())
        }
    }

    override fun release() {
        // The surface is detached before reset and release, and the texture view is removed before
        // the surface texture is released; nulling the texture lets the next
        // onSurfaceTextureAvailable open the source again.
        mediaPlayer?.let {
            it.setSurface(null)
            it.reset()
            it.release()
        }
        mediaPlayer = null
        videoView.removeView(videoView.getTextureView())
        videoView.clearTextureView()
        surfaceTexture?.let {
            it.release()
        }
        surfaceTexture = null
    }

    override fun getCurrentPosition(): Long {
        // Returns 0 when no player exists, as before the first surface or after release; positions
        // and durations are in milliseconds.
        return mediaPlayer?.currentPosition?.toLong() ?: 0
    }

    override fun getDuration(): Long {
        return mediaPlayer?.duration?.toLong() ?: 0
    }

    private fun setFullVolume() {
        mediaPlayer?.setVolume(1f, 1f)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Pins the progress bar at its max so the finished video shows as fully played, then marks
        // the view completed and stops it.
        videoView.findViewById<SeekBar>(R.id.sbPlayProgress).run {
            setProgress(videoView.findViewById<SeekBar>(R.id.sbPlayProgress).max)
        }
        videoView.state = VideoState.STATE_COMPLETED
        videoView.stop()
        videoView.findViewById<ImageView>(R.id.ivPlayController)
            .setImageResource(R.mipmap.icon_video_play_start)
        this.downloader.clearWriteConrol()
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {

    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        videoView.state = VideoState.STATE_ERROR
        // Returning false makes MediaPlayer also call onCompletion after a platform error; calls
        // made directly from onSurfaceTextureAvailable only set the error state.
        return false
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return false
    }

    override fun onPrepared(mp: MediaPlayer?) {
        videoView.state = VideoState.STATE_PREPARED
        videoView.mediaPlayer.play()
        videoView.duration = videoView.mediaPlayer.getDuration()
        videoView.findViewById<TextView>(R.id.tvVideoTotalTime).run {
            text = TimeFormatUtils.getMediaDurationHHMMSS(videoView.duration)
        }
        // Duration is in milliseconds but the seek bar counts seconds: 125000 ms gives a max of
        // 125, while a clip under 1000 ms gives 0 and leaves the max unchanged.
        if (videoView.duration.toInt() / 1000 > 0) {
            videoView.findViewById<SeekBar>(R.id.sbPlayProgress)
                .max = videoView.duration.toInt() / 1000
        }
        videoView.findViewById<SeekBar>(R.id.sbPlayProgress).isEnabled = true
        videoView.play()
    }

    override fun onSeekComplete(mp: MediaPlayer?) {

    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
        videoView.setVideoSize(width, height)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Only the first available texture opens the source; when the view is created again, the
        // else branch reattaches the kept texture so playback continues on it instead of
        // restarting.
        if (surfaceTexture == null) {
            surfaceTexture = surface
            // Set before the source is opened, so an error state reported below is kept.
            videoView.state = VideoState.STATE_PREPARING
            try {
                if (TextUtils.isEmpty(videoView.getPlaySource())) {
                    // No play source: report an error.
                    onError(mediaPlayer, 0, 0)
                } else {
                    // The player is built once and reused; reset() below returns it to the idle
                    // state, so setDataSource is accepted on a reused player too.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer()
                        mediaPlayer?.apply {
                            setAudioStreamType(AudioManager.STREAM_MUSIC)
                            setScreenOnWhilePlaying(true)
                            setOnPreparedListener(this@VideoPlayer)
                            setOnBufferingUpdateListener(this@VideoPlayer)
                            setOnSeekCompleteListener(this@VideoPlayer)
                            setOnErrorListener(this@VideoPlayer)
                            setOnInfoListener(this@VideoPlayer)
                            setOnVideoSizeChangedListener(this@VideoPlayer)
                            setOnCompletionListener(this@VideoPlayer)
                        }
                    }
                    setFullVolume()
                    mediaPlayer?.apply {
                        reset()
                        setDataSource(videoView.context.applicationContext,
                            Uri.parse(videoView.getPlaySource()), null)
                        // Preparation is asynchronous: the call returns at once, and onPrepared or
                        // onError runs later.
                        prepareAsync()
                        setSurface(Surface(surface))
                        setLooping(false)
                    }
                }
            } catch (e: IOException) {
                // Any setup failure, whether I/O, a bad URI, a denied permission or a wrong player
                // state, ends in the same error state.
                e.printStackTrace()
                onError(mediaPlayer, 0, 0)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                onError(mediaPlayer, 0, 0)
            } catch (e: SecurityException) {
                e.printStackTrace()
                onError(mediaPlayer, 0, 0)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                onError(mediaPlayer, 0, 0)
            }
        } else {
            videoView.getTextureView().let {
                if (it.surfaceTexture != surfaceTexture) {
                    it.setSurfaceTexture(surfaceTexture)
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false while a texture is held tells the TextureView not to release it, so it
        // survives detachment and is freed by release(); once release() has nulled it, true lets
        // the view free its own.
        return surfaceTexture == null
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

}
