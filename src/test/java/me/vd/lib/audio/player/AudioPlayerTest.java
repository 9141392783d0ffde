package me.vd.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.service.music.MusicData;
import me.vd.lib.audio.player.service.music.MusicLibrary;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private MusicService service;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        MusicLibrary.clear();
        for (int i = 1; i <= 3; i++) {
            String path = "/music/" + i + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            MusicLibrary.add(new MusicData(String.valueOf(i), "Song " + i, "artist", "album", "genre", 60000L, path, ""));
        }
        service = Robolectric.buildService(MusicService.class).create().get();
        // the commands a connected MediaControllerCompat sends reach the session through the
        // system's media session service, which this host lacks: hand them to the callback itself
        Field field = MusicService.class.getDeclaredField("sessionCallback");
        field.setAccessible(true);
        session = (MediaSessionCompat.Callback) field.get(service);
        // as AudioActivity does once the browser has loaded the children
        for (MediaBrowserCompat.MediaItem item : MusicLibrary.getMediaItems()) {
            session.onAddQueueItem(item.getDescription());
        }
        session.onPrepare();
    }

    private PlaybackStateCompat state() {
        shadowOf(Looper.getMainLooper()).idle();
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState();
    }

    /** The title in the playback notification. */
    private String title() {
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void playsPausesSeeksAndSkips() {
        Bundle extras = new Bundle();
        extras.putInt("index", 1);
        session.onCustomAction("playIndex", extras);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals("Song 2", title());
        assertEquals(3, shadowOf(service).getLastForegroundNotification().actions.length);

        session.onSeekTo(30000);
        assertEquals(30000, state().getPosition());
        session.onPause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        session.onSkipToNext();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals("Song 3", title());
    }

    @Test
    public void skipsWrapOnlyWhenRepeatingAll() {
        session.onPlay();
        assertEquals("Song 1", title());
        session.onSkipToPrevious();
        assertEquals("No more files", ShadowToast.getTextOfLatestToast());
        assertEquals("Song 1", title());

        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        session.onSkipToPrevious();
        assertEquals("Song 3", title());
        session.onSkipToNext();
        assertEquals("Song 1", title());
    }

    @Test
    public void stopEndsTheForegroundService() {
        session.onPlay();
        state();
        session.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
