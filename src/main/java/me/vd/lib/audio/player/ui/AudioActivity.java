/*
 * Full-screen audio player screen that connects to MusicService through a media browser and
 * mirrors its state: track title, elapsed and total time, an album pager, a play button and a
 * play-mode button. The service is connected in onResume and disconnected in onPause. Once
 * BrowserConnection's children load, it fills the controller queue, maps the controller's shuffle
 * and repeat settings onto one of four play modes, and forwards any requested start index.
 * ControllerCallback then redraws the screen on each metadata or playback change. A self-reposting
 * runnable on the shared handler refreshes the elapsed time every second, clamped to the duration
 * field.
 */
package me.vd.lib.audio.player.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.stub.PlayerStub;
import me.vd.lib.audio.player.client.MediaBrowserHelper;
import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.service.config.ShuffleConfig;
import me.vd.lib.audio.player.service.music.MusicLibrary;
import me.vd.lib.audio.player.ui.adapter.AlbumPagerAdapter;
import me.vd.lib.audio.player.ui.view.SwipeCallback;
import me.vd.lib.audio.player.ui.view.SwipeHost;
import me.vd.lib.audio.player.ui.view.MediaSeekBar;

public class AudioActivity extends Activity {

  /**
   * Keeps the last toast so showToast can cancel it first; rapid taps on the mode button replace
   * the message instead of queueing several.
   */
  private Toast toast;

  /**
   * Passing -1 means no "index" extra is added, so the service keeps whatever track it already
   * has.
   */
  public static void start(Context context) {
    start(context, -1);
  }

  /**
   * A non-negative index travels as the "index" extra, which onChildrenLoaded later forwards to
   * the service as the "playIndex" custom action. The slide-in transition applies only when the
   * caller is an Activity, since overridePendingTransition exists only there.
   */
  public static void start(Context context, int index) {
    Intent starter = new Intent(context, AudioActivity.class);
    if (index >= 0)
      starter.putExtra("index", index);
    context.startActivity(starter);
    if (context instanceof Activity)
      ((Activity) context).overridePendingTransition(R.anim.lib_audio_player_music_in, 0);
  }

  private ViewPager viewPager;
  private AlbumPagerAdapter pagerAdapter;
  // 歌曲名
  private TextView titleText;
  private ImageView playCycleView;
  // 歌曲时间轴
  private TextView curTimeText, totalTimeText;
  private ImageButton playButton;
  private MediaSeekBar seekBar;
  private MediaBrowserHelper browserHelper;
  /**
   * Last playing flag reported by the service; the play button and the metadata callback both draw
   * from it.
   */
  private boolean isPlaying;

  /**
   * The four play modes in the order the mode button cycles through them; currentItem is the one
   * last applied.
   */
  private List<ShuffleConfig> playList = new ArrayList<>();
  private ShuffleConfig currentItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.lib_audio_player_activity_main);

    titleText = findViewById(R.id.tvAudioName);
    viewPager = findViewById(R.id.albumViewPager);
    playCycleView = findViewById(R.id.ivPlayCycle);
    curTimeText = findViewById(R.id.tvVideoCurTime);
    playButton = findViewById(R.id.ivPlay);
    totalTimeText = findViewById(R.id.tvVideoTotalTime);
    seekBar = findViewById(R.id.seekBarProgress);

    findViewById(R.id.ivFinish).setOnClickListener(clickListener);
    findViewById(R.id.ivPlayCycle).setOnClickListener(clickListener);
    findViewById(R.id.ivLast).setOnClickListener(clickListener);
    findViewById(R.id.ivPlay).setOnClickListener(clickListener);
    findViewById(R.id.ivNext).setOnClickListener(clickListener);

    seekBar.setOnSeekBarChangeListener(seekBarListener);

    browserHelper = new BrowserConnection(AudioActivity.this);
    browserHelper.registerCallback(new ControllerCallback());

    pagerAdapter = new AlbumPagerAdapter(this);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(pageChangeListener);
    // A downward swipe on the pager goes back through backGestureHelper, which is already set
    // because field initializers run at construction, before onCreate.
    viewPager.setOnTouchListener(new SwipeHost.SwipeTouchListener(backGestureHelper));

    curTimeText.setText(formatTime(MusicService.getLastPosition()));
  }

  SwipeHost backGestureHelper = new SwipeHost(new SwipeCallback() {
    @Override public final void onSwipeDown() {
      onBackPressed();
    }
  });

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with disconnect in onPause, so each visible period holds exactly one connection.
    browserHelper.connect();
  }

  @Override
  protected void onPause() {
    super.onPause();
    MediaSeekBar bar = seekBar;
    // detach the seek bar from the media controller
    if (bar.mediaController != null) {
      bar.mediaController.unregisterCallback(bar.controllerCallback);
      bar.controllerCallback = null;
      bar.mediaController = null;
      if (bar.progressAnimator != null) {
        bar.progressAnimator.cancel();
      }
    }
    browserHelper.disconnect();
    // Without this the updater would keep reposting itself every second while the screen is
    // hidden.
    handler.removeCallbacks(progressUpdater);
  }

  final class BrowserConnection extends MediaBrowserHelper {
    private BrowserConnection(Context context) {
      super(context, MusicService.class);
    }
    @Override
    public final void onConnected(MediaControllerCompat mediaController) {
      // Handing the controller to the seek bar lets it follow playback on its own.
      seekBar.setMediaController(mediaController);
    }
    @Override
    public final void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
      // Each child's description is added to the controller queue and its media id collected in
      // the same order for MusicLibrary; prepare is sent only after the queue is complete.
      super.onChildrenLoaded(parentId, children);
      MediaControllerCompat mediaController = getMediaController();

      final ArrayList<String> mediaIds = new ArrayList<>();
      for (MediaBrowserCompat.MediaItem item : children) {
        mediaController.addQueueItem(item.getDescription());
        mediaIds.add(item.getDescription().getMediaId());
      }
      MusicLibrary.setMediaIds(mediaIds);
      mediaController.getTransportControls().prepare();

      // Cleared first so a reconnect does not append a second set of modes.
      playList.clear();
      playList.add(new ShuffleConfig(
          1,
          R.drawable.ic_play_mode_shuffle));
      playList.add(new ShuffleConfig(
          2,
          R.drawable.ic_play_mode_order));
      playList.add(new ShuffleConfig(
          3,
          R.drawable.icon_play_cycle_one));
      playList.add(new ShuffleConfig(
          4,
          R.drawable.icon_play_cycle_all));

      // No shuffle with no repeat gives 2, repeat one gives 3, repeat all gives 4, all without
      // shuffle; any other combination, for example SHUFFLE_MODE_ALL with REPEAT_MODE_ALL, gives
      // 1.
      int shuffleMode;
      if (mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_NONE
          && mediaController.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE) {
        shuffleMode = 2;
      } else if (mediaController.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE
          && mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
        shuffleMode = 3;
      } else if (mediaController.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL
          && mediaController.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
        shuffleMode = 4;
      } else {
        shuffleMode = 1;
      }
      for (ShuffleConfig mode : playList) {
        if (mode.mode == shuffleMode) {
          // realTime false reapplies the mode to the controller and reloads the pager without
          // showing a toast.
          applyPlayMode(mode, false);
        }
      }
      // The whole extras bundle, holding "index", goes to the service once and is then cleared, so
      // a later reconnect after onResume does not jump back to that track.
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        mediaController.getTransportControls().sendCustomAction("playIndex", extras);
        getIntent().replaceExtras((Bundle) null);
      }

      PlaybackStateCompat mPlaybackState = mediaController.getPlaybackState();
      if (mPlaybackState != null) {
        long position = mPlaybackState.getPosition();
        // duration is 0 until the first metadata arrives, so a position of 42000 ms at that point
        // is clamped and shows "00:00".
        if (position > duration) position = duration;
        curTimeText.setText(formatTime(position));
      }
    }
  }

  // 滑动页面切换回调
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    // allowSwitch keeps a single drag from skipping more than once; it is reset on every
    // scroll-state change.
    private int selectedPage = 0;
    private int scrollState = -1;
    private boolean allowSwitch = true;
    @Override public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // An offset of exactly 0 while dragging means the user is pulling past an end page. With 5
      // pages lastPage is 4: dragging at page 4 skips to the next track, and dragging at page 0
      // skips to the previous one. With only one page, lastPage is 0 and the first branch wins, so
      // the skip is always to the next track.
      if (allowSwitch && scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset == 0) {
        int lastPage = pagerAdapter.getCount() - 1;
        if (position == lastPage && (selectedPage == lastPage || selectedPage == 0)) {
          allowSwitch = false;
          browserHelper.getTransportControls().skipToNext();
          return;
        }
        if (position == 0 && (selectedPage == 0 || selectedPage == lastPage)) {
          allowSwitch = false;
          browserHelper.getTransportControls().skipToPrevious();
          return;
        }
      }
    }
    @Override public final void onPageSelected(final int position) {
      selectedPage = position;
      // Each selection posts its own runnable with a fresh Handler, and earlier posts are not
      // cancelled, so every page passed over still sends "playIndex" 400 ms later.
      new Handler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          Bundle bundle = new Bundle();
          bundle.putInt("index", position);
          browserHelper.getMediaController().getTransportControls().sendCustomAction("playIndex", bundle);
        }
      }, 400);
    }
    @Override public final void onPageScrollStateChanged(int state) {
      scrollState = state;
      allowSwitch = true;
    }
  };

  // 播放事件回调
  final class ControllerCallback extends MediaControllerCompat.Callback {
    @Override
    public final void onMetadataChanged(MediaMetadataCompat metadata) {
      // Metadata can be null between tracks; the screen is then left as it was.
      if (metadata == null) {
        return;
      }
      final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
      final String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

      titleText.setText(title);
      long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
      // Stored so the seek listener, the updater and the state callback can all clamp positions to
      // this track's length.
      AudioActivity.this.duration = duration;
      totalTimeText.setText(formatTime(duration));

      //进度刷新
      handler.removeCallbacks(progressUpdater);
      handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);

      int index = pagerAdapter.getItemPosition(mediaId);
      if (index != -1) {
        // The listener is removed while the page is moved so onPageSelected does not echo
        // "playIndex" back to the service for the track it just reported. getItemPosition returns
        // -1 for ids the adapter lacks, and the pager is then left alone.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(index, false);
        viewPager.addOnPageChangeListener(pageChangeListener);
        updateRotateAnimator(viewPager.getCurrentItem(), isPlaying);
        if (isPlaying) {
          handler.removeCallbacks(progressUpdater);
          handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
          playButton.setImageResource(R.drawable.icon_audio_player_pause);
        } else {
          handler.removeCallbacks(progressUpdater);
          playButton.setImageResource(R.drawable.icon_audio_player_play);
        }
      }
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackStateCompat state) {
      if (state != null) {
        // isPlaying is set only here, from the service's reported state; a null state changes
        // nothing.
        isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;

        updateRotateAnimator(viewPager.getCurrentItem(), isPlaying);
        if (isPlaying) {
          handler.removeCallbacks(progressUpdater);
          handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
          playButton.setImageResource(R.drawable.icon_audio_player_pause);
        } else {
          handler.removeCallbacks(progressUpdater);
          playButton.setImageResource(R.drawable.icon_audio_player_play);
        }
        long position = state.getPosition();
        if (position > duration) position = duration;
        curTimeText.setText(formatTime(position));
      }
    }
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int vid = v.getId();
      if (vid == R.id.ivFinish) {
        onBackPressed();
      } else if (vid == R.id.ivLast) {
        browserHelper.getTransportControls().skipToPrevious();
      } else if (vid == R.id.ivPlay) {
        // The command is chosen from the last reported state. The button and animation are redrawn
        // from that same, still unchanged, value until onPlaybackStateChanged reports the new
        // state.
        if (isPlaying) {
          browserHelper.getTransportControls().pause();
        } else {
          browserHelper.getTransportControls().play();
        }
        updateRotateAnimator(viewPager.getCurrentItem(), isPlaying);
        if (isPlaying) {
          handler.removeCallbacks(progressUpdater);
          handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
          playButton.setImageResource(R.drawable.icon_audio_player_pause);
        } else {
          handler.removeCallbacks(progressUpdater);
          playButton.setImageResource(R.drawable.icon_audio_player_play);
        }
      } else if (vid == R.id.ivNext) {
        browserHelper.getTransportControls().skipToNext();
      } else if (vid == R.id.ivPlayCycle) {
        // Advances to the next mode and wraps at the end: mode 4 at index 3 goes back to mode 1 at
        // index 0. Before the children load, currentItem is null and the tap does nothing.
        if (currentItem != null) {
          int index = playList.indexOf(currentItem);
          if (index != -1) {
            int nextIndex = index + 1;
            if (nextIndex < playList.size()) {
              currentItem = playList.get(nextIndex);
            } else {
              currentItem = playList.get(0);
            }
          }
          applyPlayMode(currentItem, true);
        }
      }
    }
  };

  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only drags by the user rewrite the time text, clamped to duration; progress set by code is
      // left to the updater.
      if (fromUser) {
        if (progress > duration) {
          progress = (int) duration;
        }
        curTimeText.setText(formatTime((long) progress));
      }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
      // The updater is stopped during a drag so it cannot overwrite the time being dragged, then
      // restarted at once on release.
      handler.removeCallbacks(progressUpdater);
    }
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
      handler.post(progressUpdater);
    }
  };

  // Resumes or pauses the album rotation of the page at the given position
  private void updateRotateAnimator(int position, boolean playing) {
    // Animators are looked up by the page's media id in the adapter's map. A started animator
    // resumes on KitKat and later, an unstarted one is started, and stopping pauses it. Any
    // exception is swallowed, leaving the animation as it was.
    try {
      String mediaId = pagerAdapter.getMediaId(position);
      ObjectAnimator animator = null;
      if (mediaId == null || pagerAdapter.animators.containsKey(mediaId)) {
        ObjectAnimator found = pagerAdapter.animators.get(pagerAdapter.getMediaId(position));
        if (found != null) {
          animator = found;
        }
      }
      if (animator != null) {
        if (playing) {
          if (animator.isStarted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              animator.resume();
            } else {
              animator.cancel();
            }
          } else {
            animator.start();
          }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          animator.pause();
        } else {
          animator.cancel();
        }
      }
    } catch (Exception ignore) {}
  }

  /**
   * Records the mode, shows its icon and sends the matching shuffle and repeat settings. The pager
   * reloads with shuffle true only for mode 1, and a toast appears only when realTime marks a user
   * tap. A null config just clears currentItem.
   */
  private void applyPlayMode(final ShuffleConfig config, boolean realTime) {
    currentItem = config;
    if (config != null) {
      playCycleView.setImageResource(currentItem.icon);
      switch (config.mode) {
        case 4:
          browserHelper.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
          browserHelper.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
          //loadPlaylist
          pagerAdapter.loadPlaylist(false);

          if (realTime) {
            showToast(R.string.lib_audio_playerPlayListRepeat);
          }
          break;

        case 3:
          browserHelper.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
          browserHelper.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
          //loadPlaylist
          pagerAdapter.loadPlaylist(false);

          if (realTime) {
            showToast(R.string.lib_audio_playerPlaySingleRepeat);
          }
          break;

        case 2:
          browserHelper.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
          browserHelper.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
          //loadPlaylist
          pagerAdapter.loadPlaylist(false);

          if (realTime) {
            showToast(R.string.lib_audio_playerPlayNoShuffle);
          }
          break;

        case 1:
          browserHelper.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
          browserHelper.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
          //loadPlaylist
          pagerAdapter.loadPlaylist(true);

          if (realTime) {
            showToast(R.string.lib_audio_playerPlayShuffle);
          }
          break;
      }
    }
  }

  private void showToast(int resID) {
    if (toast != null) {
      toast.cancel();
    }
    toast = Toast.makeText(AudioActivity.this, resID, Toast.LENGTH_SHORT);
    toast.show();
  }

  private Handler handler = new Handler();
  /**
   * Reposts itself every second even when reading the position throws, so a failed read is retried
   * on the next tick.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      try {
        long now =browserHelper.getMediaController().getPlaybackState().getPosition();
        if (now > duration) now = duration;
        curTimeText.setText(formatTime(now));
      } catch (Exception ignore) {}
      handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
    }
  };
  /**
   * Length of the current track in milliseconds, 0 until the first metadata.
   */
  private long duration = 0;

  private static String formatTime(Long timeInMilliseconds) {
    if (timeInMilliseconds <= 0) {
      return "00:00";
    }
    // E.g. 3725000 ms gives 3725 s, so hour 1, minute
    // 2, second 5, formatted "01:02:05". Anything at or below zero prints "00:00", and a null
    // argument would throw on unboxing.
    long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds);
    long hour = totalSeconds / 3600;
    long minute = totalSeconds % 3600 / 60;
    long second = totalSeconds % 60;
    if (hour > 0) {
      return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
    } else {
      return String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
    }
  }

  @Override
  public void onBackPressed() {
    // Posted on the default EventBus before the activity finishes, so subscribers receive it while
    // the screen is still open.
    org.greenrobot.eventbus.EventBus.getDefault().post(new PlayerStub());
    super.onBackPressed();
  }

  @Override
  public void finish() {
    // The exit animation mirrors the entry animation set in start.
    super.finish();
    this.overridePendingTransition(0, R.anim.lib_audio_player_music_out);
  }
}
