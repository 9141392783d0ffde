/*
 * Drives MusicService directly through a MediaControllerCompat on its session token. It checks
 * playback state, the title in the foreground notification and toasts for play, pause, seek, skip,
 * repeat and shuffle. setUp queues the whole library and prepares before any test command, and
 * each read idles the main looper first so that queued service work has run. Time-based behaviour,
 * such as a track ending, is reached by advancing the looper clock past the track length.
 */
package me.vd.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.service.music.MusicData;
import me.vd.lib.audio.player.service.music.MusicLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class, SessionRouting.RoutedControls.class})
public class AudioPlayerTest {

    private ServiceController<MusicService> serviceController;
    private MusicService service;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls controls;

    /** Three one-minute tracks "Song 1".."Song 3" in the library, as AudioPlayerLauncher's callers fill it. */
    static void fillLibrary() {
        // Clearing first keeps entries left by an earlier test out of the library.
        MusicLibrary.clear();
        for (int i = 1; i <= 3; i++) {
            String path = "/music/" + i + ".mp3";
            // Registers each path with ShadowMediaPlayer as a track whose duration is 60000 ms and
            // whose preparation delay is 0, so prepare completes without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            MusicLibrary.add(new MusicData(String.valueOf(i), "Song " + i, "artist", "album", "genre", 60000L, path, ""));
        }
    }

    /** Ends the service's position timer. */
    @After
    public void tearDown() {
        serviceController.destroy();
    }

    @Before
    public void setUp() {
        SessionRouting.reset();
        fillLibrary();
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        // The controller talks to the service's own session, so commands reach the service without
        // a browser connection.
        controller = new MediaControllerCompat(service, service.getSessionToken());
        controls = controller.getTransportControls();
        // as AudioActivity does once the browser has loaded the children
        for (MediaBrowserCompat.MediaItem item : MusicLibrary.getMediaItems()) {
            // Queue order follows the library, so queue index 0 is Song 1.
            controller.addQueueItem(item.getDescription());
        }
        controls.prepare();
    }

    private PlaybackStateCompat state() {
        // Idling first lets the commands sent so far update the session before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.getPlaybackState();
    }

    /** The title in the playback notification. */
    private String title() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the title from the last notification the service posted with startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void playIndex(int index) {
        Bundle extras = new Bundle();
        extras.putInt("index", index);
        // playIndex is a custom action that takes a zero-based index in the index extra; 1 selects
        // Song 2.
        controls.sendCustomAction("playIndex", extras);
    }

    @Test
    public void playsPausesSeeksAndSkips() {
        playIndex(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals("Song 2", title());
        // The playing notification carries three actions.
        assertEquals(3, shadowOf(service).getLastForegroundNotification().actions.length);

        controls.seekTo(30000);
        assertEquals(30000, state().getPosition());
        controls.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        // Skipping while paused resumes playback on the next track.
        controls.skipToNext();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals("Song 3", title());
    }

    @Test
    public void skipsWrapOnlyWhenRepeatingAll() {
        controls.play();
        assertEquals("Song 1", title());
        controls.skipToPrevious();
        // In the default repeat mode, previous from the first track does not wrap: it toasts and
        // keeps Song 1.
        assertEquals("No more files", ShadowToast.getTextOfLatestToast());
        assertEquals("Song 1", title());

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        // With REPEAT_MODE_ALL, previous from the first track wraps to Song 3, and next from the
        // last wraps back to Song 1.
        controls.skipToPrevious();
        assertEquals("Song 3", title());
        controls.skipToNext();
        assertEquals("Song 1", title());
    }

    @Test
    public void aFinishedTrackRepeatsInRepeatOneElseTheNextPlays() {
        controls.play();
        // 61 seconds of looper time outlasts the 60000 ms track, so its completion moves playback
        // on to Song 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Song 2", title());

        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        // In REPEAT_MODE_ONE the completed Song 2 restarts and keeps playing instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Song 2", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
    }

    @Test
    public void shuffleModePlaysTheShuffledOrder() {
        // With shuffle on, playIndex i plays the song whose number sits at position i of
        // MusicLibrary.getFavoriteList. The index therefore counts through that list, not through
        // the library order.
        controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        for (int i = 0; i < 3; i++) {
            playIndex(i);
            assertEquals("Song " + MusicLibrary.getFavoriteList().get(i), title());
        }
    }

    @Test
    public void stopEndsTheForegroundService() {
        controls.play();
        // Reading the state first lets play take effect, so stop acts on a playing foreground
        // service.
        state();
        controls.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stop must both stop the service itself and end its foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
