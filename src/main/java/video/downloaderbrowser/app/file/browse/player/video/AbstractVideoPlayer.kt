package video.downloaderbrowser.app.file.browse.player.video

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * The player behind a VideoView: it listens to the view's TextureView and keeps the
 * SurfaceTexture the picture is drawn on.
 */
abstract class AbstractVideoPlayer(protected val videoView: VideoView) : TextureView.SurfaceTextureListener {
    var surfaceTexture: SurfaceTexture? = null

    abstract fun play()
    abstract fun pause()
    abstract fun isPlaying(): Boolean
    abstract fun seekTo(pos: Long)
    abstract fun release()
    abstract fun getCurrentPosition(): Long
    abstract fun getDuration(): Long
}
