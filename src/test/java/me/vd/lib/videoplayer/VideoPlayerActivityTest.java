/*
 * Plays videos in VideoPlayerActivity under Robolectric's ShadowMediaPlayer, which is told each
 * path lasts 125 000 ms, shown as 02:05. setUp starts the player at index 1 of two paths and hands
 * the TextureView a surface by calling its listener directly. idle advances the main looper's
 * clock and runs what falls due, and the tests move simulated time with it to check the time
 * labels, the auto-hiding controls and the results of drags. Clicks and touch events go through
 * the real views, while the inner MediaPlayer is reached by reflection in the one test that needs
 * strict state checks.
 */
package me.vd.lib.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import me.vd.lib.videoplayer.main.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private VideoPlayerActivity activity;

    @Before
    public void setUp() {
        String[] paths = {"/videos/first.mp4", "/videos/second.mp4"};
        for (String path : paths) {
            // ShadowMediaPlayer needs media info registered for a data source before it can play
            // it; here that is a 125 000 ms duration and no preparation delay, so preparation
            // completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
        // The extras use the activity's own key accessors; index 1 makes second.mp4 the first
        // video shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.extraPathsKey(), paths)
                .putExtra(VideoPlayerActivity.extraIndexKey(), 1)
                .putExtra(VideoPlayerActivity.extraPageKey(), "download_page");
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // the picture's surface arrives from the window's renderer, which this host lacks
        TextureView textureView = activity.findViewById(R.id.textureView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Running posted work here lets preparation and start finish before any test asserts.
        idle(0);
    }

    /**
     * idleFor moves the clock by millis, running the tasks due within that span, and idle then
     * runs anything posted for the new current time.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the play button's drawable was created from, which tells the playing
     * state from the paused one.
     */
    private int playIcon() {
        return shadowOf(((ImageButton) activity.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsFromTheIndexPausesSeeksAndSwitches() {
        assertEquals("second.mp4", text(R.id.tvVideoName));
        assertEquals("02:05", text(R.id.tvVideoTotalTime));
        assertEquals(R.drawable.icon_video_player_pause, playIcon());
        // After 5.5 s of playback the label reads 00:05, with the half second truncated.
        idle(5500);
        assertEquals("00:05", text(R.id.tvVideoCurTime));

        activity.findViewById(R.id.ivPlay).performClick();
        assertEquals(R.drawable.icon_video_player_play, playIcon());
        // While paused, 3 s pass without the label moving.
        idle(3000);
        assertEquals("00:05", text(R.id.tvVideoCurTime));

        SeekBar seekBar = activity.findViewById(R.id.seekBarProgress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress is in milliseconds: 60 000 shows 01:00 at once while dragging, and 2.5 s after
        // release the label reads 01:02, since 62.5 s is truncated.
        listener.onProgressChanged(seekBar, 60000, true);
        assertEquals("01:00", text(R.id.tvVideoCurTime));
        listener.onStopTrackingTouch(seekBar);
        idle(2500);
        assertEquals("01:02", text(R.id.tvVideoCurTime));

        // Next on the last path keeps second.mp4, so the list doesn't wrap; Last then moves to
        // first.mp4 and the time starts again at 00:00.
        activity.findViewById(R.id.ivNext).performClick();
        assertEquals("second.mp4", text(R.id.tvVideoName));
        activity.findViewById(R.id.ivLast).performClick();
        idle(0);
        assertEquals("first.mp4", text(R.id.tvVideoName));
        assertEquals("00:00", text(R.id.tvVideoCurTime));
    }

    @Test
    public void aVideoChosenWhileAnotherPreparesIsTheOneThatPlays() {
        // first.mp4 is registered again as 60 s, so if it were the one playing, the total would
        // read 01:00 instead of 02:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/videos/first.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a call in the wrong state throws, as on a device
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "player"), "player");
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Last and Next are clicked before the looper runs, so the switch back happens while
        // first.mp4 is still preparing; the labels must end on second.mp4.
        activity.findViewById(R.id.ivLast).performClick();
        activity.findViewById(R.id.ivNext).performClick();
        idle(0);
        assertEquals("second.mp4", text(R.id.tvVideoName));
        assertEquals("02:05", text(R.id.tvVideoTotalTime));
    }

    @Test
    public void controlsHideAfterTheDelayAndLockAndZoomWork() {
        View controls = activity.findViewById(R.id.llControls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // After 3.5 s without interaction the controls are INVISIBLE, not GONE.
        idle(3500);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // Each click on ivDirection toggles the requested orientation between sensor landscape and
        // portrait.
        activity.findViewById(R.id.ivDirection).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.ivDirection).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Locking shows the overlay; clicking the overlay unlocks, sets it to GONE, and within 500
        // ms the controls are visible again.
        activity.findViewById(R.id.ivLock).performClick();
        View overlay = activity.findViewById(R.id.ivLockOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /**
     * Sends down, a first move 30 px along each axis that has a non-zero offset (signum gives 0
     * for the other), a move to the end point, then up, 10 ms apart.
     */
    private void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + Math.signum(dx) * 30, y + Math.signum(dy) * 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(0);
    }

    @Test
    public void dragsSetBrightnessVolumeAndPosition() {
        View touch = activity.findViewById(R.id.flTouch);
        // The drags are placed at fractions of flTouch's real size, so the view must already have
        // been laid out.
        int w = touch.getWidth(), h = touch.getHeight();
        assertTrue(w > 0 && h > 0);

        // An upward drag of 30% of the height on the left quarter raises brightness to its maximum
        // of 1.0.
        drag(touch, w * 0.25f, h * 0.5f, 0, -h * 0.3f);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to the maximum first, so a downward drag of 30% on the right side is seen
        // to bring it down to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        drag(touch, w * 0.75f, h * 0.5f, 0, h * 0.3f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a drag across 20% of the width moves 20% of 125 s forward
        drag(touch, w * 0.2f, h * 0.5f, w * 0.2f, 0);
        // Playback starts near 00:00 after setup, so the 25 s step reads 00:25 against a total of
        // 02:05, and after the up event the time indicator is no longer visible.
        assertEquals("00:25", text(R.id.tvTouchCurrentProgress));
        assertEquals("02:05", text(R.id.tvTouchTotalProgress));
        assertFalse(activity.findViewById(R.id.llTimeIndicatorWrapper).getVisibility() == View.VISIBLE);
    }
}
