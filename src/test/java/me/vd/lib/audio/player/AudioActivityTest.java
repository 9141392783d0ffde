package me.vd.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.stub.PlayerStub;
import me.vd.lib.audio.player.ui.AudioActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    public static class Receiver {
        final List<PlayerStub> events = new ArrayList<>();

        @Subscribe
        public void onEvent(PlayerStub stub) {
            events.add(stub);
        }
    }

    @Test
    public void swipingDownClosesThePlayerAndPostsPlayerStub() {
        Application app = RuntimeEnvironment.getApplication();
        // this test covers the screen alone, without the service
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View pager = activity.findViewById(R.id.albumViewPager);
        float x = pager.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10 + pager.getHeight() / 2f, 0));

        assertTrue(activity.isFinishing());
        assertEquals(1, receiver.events.size());
        EventBus.getDefault().unregister(receiver);
    }
}
