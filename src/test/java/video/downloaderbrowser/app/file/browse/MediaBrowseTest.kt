/*
 * Checks how the file browser opens media: a picture in the image viewer, videos in the library
 * player with a path list and index, audio by loading the library queue and opening AudioActivity
 * at the tapped track, and a single video in VideoActivity's own TextureView player. Each launcher
 * is called on a plain activity and the started intent is read back from its shadow, then usually
 * fed to Robolectric to build the target screen.
 */
package video.downloaderbrowser.app.file.browse

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import me.vd.lib.audio.player.service.music.MusicLibrary
import me.vd.lib.audio.player.ui.AudioActivity
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.videoplayer.main.VideoPlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.file.browse.player.music.MusicPlayerHelper
import video.downloaderbrowser.app.file.browse.player.video.VideoState
import video.downloaderbrowser.app.file.browse.player.video.VideoView

@RunWith(RobolectricTestRunner::class)
class MediaBrowseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A bare activity, created for each test, is the caller whose started intents are inspected.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun pictureOpensInTheImageViewer() {
        // Writes a 40x20 red PNG into the cache dir so the viewer has a real file it can decode.
        val file = File(app.cacheDir, "status.png")
        file.outputStream().use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        ImageBrowseActivity.start(caller, file.path)
        // The viewer is built from the intent the launcher started, so it opens that same path.
        val viewer = Robolectric.buildActivity(ImageBrowseActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val photoView = viewer.findViewById<PhotoView>(R.id.photoView)
        // The drawable only appears after setup, so the loop drains the main looper until one is
        // set or 10 seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while (photoView.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The assertion needs a bitmap-backed drawable, which the decoded PNG provides.
        assertTrue(photoView.drawable is BitmapDrawable)
    }

    @Test
    fun videosOpenTheLibraryPlayerWithTheListAndIndex() {
        val paths = arrayOf("/sdcard/GDownload/video/a.mp4", "/sdcard/GDownload/video/b.mp4")
        // Index 1 selects the second path; the library player receives the whole list together
        // with the index.
        VideoActivity.startPlaylist(caller, paths, 1)
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertArrayEquals(paths, intent.getStringArrayExtra(VideoPlayerActivity.extraPathsKey()))
        assertEquals(1, intent.getIntExtra(VideoPlayerActivity.extraIndexKey(), -1))
        // Building the player from this intent shows it can start with these extras.
        Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()

        // The single-path launcher wraps its path in a one-element array under the same key.
        VideoActivity.start(caller, paths[0])
        assertArrayEquals(arrayOf(paths[0]), shadowOf(caller).nextStartedActivity.getStringArrayExtra(VideoPlayerActivity.extraPathsKey()))
    }

    @Test
    fun audioFillsTheLibraryQueueAndOpensAudioActivityAtTheTappedTrack() {
        val tracks = (1..3).map { i ->
            AudioModel().apply { mediaId = "$i"; mediaName = "track $i"; mediaLocalPath = "/sdcard/GDownload/audio/$i.mp3"; audioPlayTime = 1000L * i }
        }
        // The tracks go into the media manager's audio list, from which the helper builds the
        // queue asserted below.
        MediaManager.instance.listAudio = ArrayList(tracks)
        // An unrelated entry is added first, so the set check below shows the queue is replaced
        // rather than appended to.
        MusicLibrary.add(me.vd.lib.audio.player.service.music.MusicData("old", "old", null, null, null, 0, "/old.mp3", ""))

        // Tapping the third track gives index 2, its position in the list.
        MusicPlayerHelper.start(caller, tracks[2])
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(AudioActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("index", -1))
        assertEquals(setOf("1", "2", "3"), MusicLibrary.getMediaItems().map { it.mediaId }.toSet())
        // Each queue entry keeps the track's local path as its media URI.
        assertEquals("/sdcard/GDownload/audio/3.mp3",
            MusicLibrary.getMetadata("3").getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }

    @Test
    fun videoActivityPlaysItsPathInTheTextureViewPlayer() {
        val path = "/sdcard/GDownload/video/c.mp4"
        // ShadowMediaPlayer needs media info registered for the data source, here a 5000 ms
        // duration, before the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path), null), ShadowMediaPlayer.MediaInfo(5000, 0))
        val controller = Robolectric.buildActivity(VideoActivity::class.java,
            Intent(app, VideoActivity::class.java).putExtra("videoPath", path)).setup()
        val videoView = controller.get().findViewById<VideoView>(R.id.videoView)
        assertEquals(path, videoView.getPlaySource())
        // The surface is handed over directly, since none arrives on its own in the test; idling
        // then lets preparation and start run.
        videoView.mediaPlayer.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(0), 640, 480)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VideoState.STATE_PLAYING, videoView.getVideoState())
        // Pausing the activity pauses playback.
        controller.pause()
        assertEquals(VideoState.STATE_PAUSED, videoView.getVideoState())
        // After stop and destroy the player reports a duration of 0.
        controller.stop().destroy()
        assertEquals(0L, videoView.mediaPlayer.getDuration())
    }
}
