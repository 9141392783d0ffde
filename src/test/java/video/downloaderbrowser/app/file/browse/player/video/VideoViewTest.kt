/*
 * Checks the VideoView widget on a plain activity: once its TextureView surface is available it
 * prepares and plays the given path, the play button toggles pause, completion fills the seek bar,
 * stop and release tear down the texture view, and setVideoSize keeps the aspect ratio. The helper
 * registers media info with ShadowMediaPlayer, sets the path, hands the view a surface and drains
 * the looper.
 */
package video.downloaderbrowser.app.file.browse.player.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.net.Uri
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import me.vd.lib.download.utils.WriteSpeedController
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.os.Looper
import video.downloaderbrowser.app.R

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // playing limits the download engine's write speed; later tests in this JVM download at full speed
    @After
    fun clearWriteLimit() = WriteSpeedController.clearWriteSpeed()

    /**
     * With a null path no media info or source is set, so the view gets a surface with nothing to
     * play.
     */
    private fun videoView(path: String?, durationMs: Int): VideoView {
        if (path != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.applicationContext, Uri.parse(path), null),
                ShadowMediaPlayer.MediaInfo(durationMs, 0))
        }
        val view = VideoView(activity)
        activity.setContentView(view)
        // The path is set before the surface arrives, and the surface is when playback starts.
        if (path != null) view.setVideoPath(path)
        // the TextureView's surface arrives: the player starts on it
        view.mediaPlayer.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        // Idling lets the posted prepare and start callbacks run.
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun surfacePreparesAndPlaysThenControllerPausesResumesAndCompletes() {
        val view = videoView("/sdcard/Download/clip.mp4", 95_400)

        assertEquals(VideoState.STATE_PLAYING, view.getVideoState())
        assertTrue(view.mediaPlayer.isPlaying())
        assertEquals("clip.mp4", view.findViewById<TextView>(R.id.tvVideoName).text.toString())
        // The seek bar max below is this duration in whole seconds: 95_400 ms truncates to 95.
        assertEquals(95_400L, view.mediaPlayer.getDuration())
        // the seek bar counts whole seconds
        assertEquals(95, view.findViewById<SeekBar>(R.id.sbPlayProgress).max)

        view.findViewById<android.view.View>(R.id.ivPlayController).performClick()
        assertEquals(VideoState.STATE_PAUSED, view.getVideoState())
        assertFalse(view.mediaPlayer.isPlaying())
        view.findViewById<android.view.View>(R.id.ivPlayController).performClick()
        assertTrue(view.mediaPlayer.isPlaying())

        (view.mediaPlayer as VideoPlayer).onCompletion(null)
        // Completion is triggered directly through the VideoPlayer callback and moves the seek bar
        // to its max, 95.
        assertEquals(VideoState.STATE_COMPLETED, view.getVideoState())
        assertEquals(95, view.findViewById<SeekBar>(R.id.sbPlayProgress).progress)

        view.stop()
        view.mediaPlayer.release()
        // After release the texture view is gone from the layout and the duration reads 0.
        assertNull(view.findViewById(R.id.textureView))
        assertEquals(0L, view.mediaPlayer.getDuration())
    }

    @Test
    fun noSourceLeavesThePlayerIdle() {
        val view = videoView(null, 0)
        assertFalse(view.mediaPlayer.isPlaying())
        // Without a source the seek bar stays disabled.
        assertFalse(view.findViewById<SeekBar>(R.id.sbPlayProgress).isEnabled)
    }

    @Test
    fun videoSizeKeepsTheVideoAspect() {
        val view = videoView("/sdcard/Download/a.mp4", 1000)
        // 640x480 is 4:3; the texture view's layout size must keep that ratio within 0.02, which
        // allows for integer rounding of the fitted width or height.
        view.setVideoSize(640, 480)
        val lp = view.getTextureView().layoutParams
        assertEquals(640f / 480f, lp.width.toFloat() / lp.height, 0.02f)
    }
}
