/*
 * Runs AudioActivity and the AudioView mini player against a real MusicService under Robolectric,
 * with the SessionRouting shadows installed for the media session classes. Every test starts from
 * the same three-track library and a created service whose binder is registered for bindService,
 * so the activity and MediaBrowserController both connect to that one instance. Actions are clicks
 * on the player's views, each followed by idling the main looper. Results are read from view
 * texts, drawable resource ids, toasts and the service's shadow.
 */
package me.vd.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.stub.PlayerStub;
import me.vd.lib.audio.player.ui.AudioActivity;
import me.vd.lib.audio.player.ui.AudioView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class, SessionRouting.RoutedControls.class})
public class AudioActivityTest {

    // Collects PlayerStub events posted on the default EventBus so the test can count them.
    public static class Receiver {
        final List<PlayerStub> events = new ArrayList<>();

        @Subscribe
        public void onEvent(PlayerStub stub) {
            events.add(stub);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> serviceController;
    private MusicService service;

    /** Ends the service's position timer. */
    @After
    public void tearDown() {
        serviceController.destroy();
    }

    @Before
    public void setUp() {
        // Clears state that the SessionRouting shadows kept from the previous test before a new
        // service is created.
        SessionRouting.reset();
        // the seek bar's progress animation would run the host's clock through the whole track
        ValueAnimator.setDurationScale(0f);
        // Fills the library with three one-minute tracks titled Song 1 to Song 3.
        AudioPlayerTest.fillLibrary();
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        // onBind with the media browser action returns the service's browser binder. Registering
        // it under MusicService's component makes bindService calls from the activity and the mini
        // player reach this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    private void idle() {
        // Runs main-looper work queued by clicks and by the service, so view updates are in place
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int icon(View root, int id) {
        // Compares drawables by the resource they were created from, read through their shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheChosenTrackAndIsDrivenByItsControls() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is zero-based, so the activity opens on Song 2 and shows its 60000 ms length as
        // 01:00. The pause icon appears because the track is already playing.
        AudioPlayerLauncher.INSTANCE.startAudioPlayerLibraryIndexAfterDataReady(caller, 1);
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        assertEquals("Song 2", text(root, R.id.tvAudioName));
        assertEquals("01:00", text(root, R.id.tvVideoTotalTime));
        assertEquals(R.drawable.icon_audio_player_pause, icon(root, R.id.ivPlay));

        // Clicking play while playing pauses, and the icon switches to play.
        activity.findViewById(R.id.ivPlay).performClick();
        idle();
        assertEquals(R.drawable.icon_audio_player_play, icon(root, R.id.ivPlay));
        activity.findViewById(R.id.ivNext).performClick();
        idle();
        assertEquals("Song 3", text(root, R.id.tvAudioName));
        // In the default order mode, next from the last track does not wrap; it only toasts No
        // more files.
        activity.findViewById(R.id.ivNext).performClick();
        idle();
        assertEquals("No more files", ShadowToast.getTextOfLatestToast());

        // order -> repeat one -> repeat all -> shuffle
        activity.findViewById(R.id.ivPlayCycle).performClick();
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.ivPlayCycle).performClick();
        assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
        // Repeat all lets next from Song 3 wrap around to Song 1.
        activity.findViewById(R.id.ivNext).performClick();
        idle();
        assertEquals("Song 1", text(root, R.id.tvAudioName));
        activity.findViewById(R.id.ivPlayCycle).performClick();
        assertEquals("Shuffle", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_play_mode_shuffle, icon(root, R.id.ivPlayCycle));

        // a downward swipe closes the player and posts PlayerStub
        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        View pager = activity.findViewById(R.id.albumViewPager);
        float x = pager.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A downward drag of half the pager's height, starting at y 10 at the horizontal centre,
        // finishes the activity and posts exactly one PlayerStub; no ACTION_UP is needed.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10 + pager.getHeight() / 2f, 0));
        assertTrue(activity.isFinishing());
        assertEquals(1, receiver.events.size());
        // Unregistering stops the receiver from collecting events in later tests.
        EventBus.getDefault().unregister(receiver);
    }

    @Test
    public void miniPlayerShowsAndDrivesTheCurrentTrack() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioView view = new AudioView(host);
        host.setContentView(view);
        AudioView.MediaBrowserController browser = new AudioView.MediaBrowserController(host);
        view.setMediaBrowserController(browser);
        // The controller binds to the registered service; play is sent only after idling lets the
        // connection complete.
        browser.connect();
        idle();
        browser.getTransportControls().play();
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Song 1", text(view, R.id.tvAudioName));
        // Playing the default first track shows the mini player with Song 1 and the pause icon.
        assertEquals(R.drawable.ic_pause_white_24dp, icon(view, R.id.ivAudioPlay));

        view.findViewById(R.id.ivAudioNext).performClick();
        idle();
        assertEquals("Song 2", text(view, R.id.tvAudioName));
        view.findViewById(R.id.ivAudioPlay).performClick();
        idle();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon(view, R.id.ivAudioPlay));

        view.findViewById(R.id.ivAudioClose).performClick();
        // Idling a full second runs the delayed work after close, after which the view is gone and
        // the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disconnectingBeforeTheConnectionCompletesLetsTheServiceGo() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioView.MediaBrowserController browser = new AudioView.MediaBrowserController(host);
        browser.connect();
        // Disconnecting before the connect callback has run must still unbind, leaving no bound
        // connection once the looper idles.
        browser.disconnect();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
