/*
 * Drives the mini player end to end: a tap on the bar starts MusicService and playback, the
 * service is then built from that start intent, and broadcasts carrying the action strings pause,
 * resume, skip and close through the shared player singleton. Private fields are set by
 * reflection, because the singleton's state must be seeded before the bar reads it.
 */
package video.downloaderbrowser.app.file.browse.player.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import me.vd.lib.file.manager.model.file.AudioModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/**
 * The app's mini player: the bar (MusicView) starts the notification service (MusicService), whose
 * buttons drive the shared MusicPlayer. No code of the app fills the player's list, so the test puts
 * two tracks in it.
 */
@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each track registers a 60 s duration for its path with ShadowMediaPlayer, so the player can
     * prepare it.
     */
    private fun track(name: String) = AudioModel().apply {
        mediaName = name
        mediaLocalPath = "/sdcard/GDownload/audio/$name.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaLocalPath), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    /**
     * Sends an action broadcast and drains the main looper, so receivers and the UI updates they
     * cause have run before the next assertion.
     */
    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun barStartsTheNotificationPlayerWhoseButtonsPlayPauseSkipAndClose() {
        val player = MusicPlayer.instance
        // The singleton outlives a single test, so its list is replaced and prepared is set false
        // by reflection before the bar is created.
        MusicPlayer::class.java.getDeclaredField("playlist").apply { isAccessible = true }
            .set(player, arrayListOf(track("first"), track("second")))
        MusicPlayer::class.java.getDeclaredField("prepared").apply { isAccessible = true }.set(player, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = MusicView(activity)
        activity.setContentView(bar)

        bar.findViewById<android.view.View>(R.id.musicPlayView).performClick()
        // the app's start has started the download service before
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == MusicService::class.java.name }
        assertTrue(player.isPlaying())
        assertEquals("first", bar.findViewById<TextView>(R.id.tvAudioName).text.toString())

        // startCommand runs onStartCommand with the intent the bar sent, which posts the
        // foreground notification checked next.
        val service = Robolectric.buildService(MusicService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // ACTION_PLAY toggles: the first broadcast pauses and the second resumes.
        broadcast("ACTION_PLAY")
        assertFalse(player.isPlaying())
        broadcast("ACTION_PLAY")
        assertTrue(player.isPlaying())
        // Next moves to the second track and the bar's title follows; a second next wraps round to
        // the first of the two.
        broadcast("ACTION_NEXT")
        assertEquals("second", player.currentAudio!!.mediaName)
        assertEquals("second", bar.findViewById<TextView>(R.id.tvAudioName).text.toString())
        broadcast("ACTION_NEXT")
        assertEquals("first", player.currentAudio!!.mediaName)

        // Close stops playback and the service stops itself.
        broadcast("ACTION_CLOSE")
        assertFalse(player.isPlaying())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
