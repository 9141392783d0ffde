/*
 * Declares the playback controls that a concrete player implements; the SurfaceTextureListener
 * callbacks are also left to subclasses.
 */
package video.downloaderbrowser.app.file.browse.player.video

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * A player that renders into a VideoView's TextureView; it starts when the view's surface is
 * available.
 */
abstract class AbstractVideoPlayer(protected val videoView: VideoView) : TextureView.SurfaceTextureListener {
    /**
     * Not set in this class; a subclass stores the view's texture here once it has one.
     */
    var surfaceTexture: SurfaceTexture? = null

    abstract fun play()
    abstract fun pause()
    abstract fun isPlaying(): Boolean
    abstract fun seekTo(pos: Long)
    abstract fun release()
    abstract fun getCurrentPosition(): Long
    abstract fun getDuration(): Long
}
