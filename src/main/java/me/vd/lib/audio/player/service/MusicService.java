/*
 * Runs a media browser service that owns a media session, a player and a notification helper.
 * Transport controls reach MediaSessionCallback, which keeps the queue, the current index and the
 * metadata, and drives the player through onPrepare and onPlay. The player reports back through
 * ServicePlaybackCallback, which mirrors state onto the session, sends session events and moves
 * the service in and out of the foreground. A Timer samples the playback position every 800 ms
 * into a static value. onCreate must run first, since it builds everything the callbacks use.
 */
package me.vd.lib.audio.player.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.service.notification.NotificationHelper;
import me.vd.lib.audio.player.service.player.MusicPlayer;
import me.vd.lib.audio.player.service.music.MusicLibrary;

public class MusicService extends MediaBrowserServiceCompat {

    private final static String TAG = MusicService.class.getSimpleName();
    /**
     * Used for both notify and startForeground, so the paused notification and the playing one
     * replace each other.
     */
    private final static int NOTIFICATION_ID = 412;

    /**
     * Static so it is readable without a service instance; written by the timer thread, reset to 0
     * in onCreate and whenever onPrepare switches items.
     */
    private static volatile long lastPosition = 0;
    public static synchronized long getLastPosition() {
        return lastPosition;
    }
    public static synchronized void setLastPosition(long value) {
        lastPosition = value;
    }
    private Timer timer;
    /**
     * Runs on the Timer's own thread, copying the session's current playback position into
     * lastPosition.
     */
    private TimerTask positionTask = new TimerTask() {

        @Override
        public final void run() {
            try {
                // Catching everything keeps a failed read, such as a missing playback state, from
                // ending the Timer's thread.
                long value = mediaSession.getController().getPlaybackState().getPosition();
                setLastPosition(value);
            } catch (Exception e) {
            }
        }
    };


    private MediaSessionCompat mediaSession;
    private NotificationHelper notifier;
    private MediaSessionCallback sessionCallback;
    /**
     * The current player communicating with the [MediaSession].
     */
    private PlaybackController playback;
    /**
     * Tracks whether the service has already been started through startForegroundService; cleared
     * when playback stops.
     */
    private boolean foregroundStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        lastPosition = 0;

        mediaSession = new MediaSessionCompat(this, "MusicService");
        sessionCallback = new MediaSessionCallback();
        mediaSession.setCallback(sessionCallback);
        // Asks the session to route media buttons, queue commands and transport controls to
        // sessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        //设置播放控制
        mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);

        // Publishing the token lets browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());

        notifier = new NotificationHelper(this);
        // The player reports to ServicePlaybackCallback, which needs mediaSession and notifier, so
        // those are created first.
        playback = new MusicPlayer(this, new ServicePlaybackCallback());

        timer = new Timer();
        // Sampling starts at once and repeats every 800 ms until onDestroy cancels the timer.
        timer.scheduleAtFixedRate(positionTask, 0L, 800L);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task ends the service.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases the notification helper, stops the player and releases the session before the
        // timer is cancelled.
        NotificationHelper.release();
        playback.stop();
        mediaSession.release();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //获取首播放listID
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returns the same root whatever the caller or hints.
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    //播放列表
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends the full item list synchronously for any parentId.
        result.sendResult(MusicLibrary.getMediaItems());
    }

    private Toast toast;

    /**
     * Cancelling the previous toast makes rapid calls replace rather than queue messages.
     */
    public final void showToast(int resId) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(MusicService.this, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Receives player events and turns them into session state, session events and foreground or
     * notification changes.
     */
    public final class ServicePlaybackCallback extends PlaybackCallback {
        private final ServiceRef relay = new ServicePlaybackCallback.ServiceRef();

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            //同步会话的播放状态，并更新通知
            mediaSession.setPlaybackState(state);
            // Playing goes foreground with a fresh notification, paused leaves foreground but
            // keeps an updated notification, stopped ends the service; other states only update
            // the session.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    relay.notifyStop(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    relay.notifyAt(state);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    relay.notifyStop(null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onPlayPause() {
            super.onPlayPause();

            // REPEAT_MODE_ONE restarts the current item from position 0; any other mode asks the
            // session to skip to the next item, which at the end of the list wraps only under
            // REPEAT_MODE_ALL.
            int mode = mediaSession.getController().getRepeatMode();
            if (mode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                mediaSession.getController().getTransportControls().seekTo(0);
                mediaSession.getController().getTransportControls().play();
            } else {
                mediaSession.getController().getTransportControls().skipToNext();
            }
        }

        @Override
        public final void onPlayStart(int index) {
            super.onPlayStart(index);

            Bundle extras = new Bundle();
            extras.putInt("index", index);
            // Tells session clients which queue index began playing.
            mediaSession.sendSessionEvent("event_play_start", extras);
        }

        @Override
        public final void onPlayError(int index) {
            super.onPlayError(index);

            // An error on the final position stops playback; any other error skips to the next
            // track, whatever the repeat mode, and shows a toast. Both paths then send
            // event_play_error.
            if (index == (mediaSession.getController().getQueue().size() - 1)) {
                //最后一个播放失败
                mediaSession.getController().getTransportControls().stop();
            } else {
                mediaSession.getController().getTransportControls().skipToNext();
                showToast(R.string.lib_audio_playerPlayFileError);
            }

            Bundle extras = new Bundle();
            extras.putInt("index", index);
            mediaSession.sendSessionEvent("event_play_error", extras);
        }

        private MusicService getService() {
            return MusicService.this;
        }

        /**
         * Performs the notification and foreground work for ServicePlaybackCallback, reaching the
         * service through its outer callback.
         */
        final class ServiceRef {

            ServicePlaybackCallback callback = ServicePlaybackCallback.this;

            final void notifyAt(PlaybackStateCompat state) {
                // Passing false keeps the notification posted while the service leaves the
                // foreground.
                callback.getService().stopForeground(false);
                Notification notification = callback.getService().notifier.buildNotification(callback.getService().playback.getCurrentMedia(), state, callback.getService().getSessionToken());
                if (notification != null) {
                    // No notification is posted when the helper returns null.
                    callback.getService().notifier.notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            final void notifyStop(PlaybackStateCompat state) {
                // A null state means playback stopped: the notification is removed, the service
                // stops itself and the next play must start it again.
                if (state == null) {//stop
                    callback.getService().stopForeground(true);
                    callback.getService().stopSelf();
                    callback.getService().foregroundStarted = false;
                    return;
                }

                Notification notification = callback.getService().notifier.buildNotification(callback.getService().playback.getCurrentMedia(), state, callback.getService().getSessionToken());
                if (!callback.getService().foregroundStarted) {
                    // Starting the service once through startForegroundService makes it a started
                    // service, not only a bound one, before startForeground promotes it.
                    ContextCompat.startForegroundService(callback.getService(), new Intent(callback.getService(), MusicService.class));
                    callback.getService().foregroundStarted = true;
                }
                if (notification != null) {
                    callback.getService().startForeground(NOTIFICATION_ID, notification);
                }
            }
        }
    }


    /**
     * Returns count distinct values from 0 to upperBound inclusive in random order, or null when
     * upperBound is negative or count exceeds upperBound + 1. Each round picks a random slot among
     * the first size entries, records it, then swaps it to the end and shrinks size, so no value
     * repeats. Example with upperBound 2 and count 3: arr starts [0,1,2]; picking slot 1 gives 1
     * and arr [0,2,1]; size 2 then picks from [0,2], and so on.
     */
    public static int[] pickRandomIndices(int upperBound, int count) {
        int lowerBound = 0;

        int size = upperBound - lowerBound + 1;
        if (upperBound < lowerBound || count > size) {
            return null;
        }
        int[] arr = new int[size];
        for (int i = 0; i < (size + lowerBound); i++) {
            arr[i + lowerBound] = i;
        }

        int[] br = new int[count];
        Random random = new Random();
        for (int i = 0; i < br.length; i++) {
            int ran = random.nextInt();
            // The modulo bounds the pick by the live size before the decrement; Math.abs turns a
            // negative remainder into a valid slot.
            ran = Math.abs(ran % (size--));
            br[i] = arr[ran + lowerBound];
            int temp = arr[ran + lowerBound];
            arr[ran + lowerBound] = arr[size + lowerBound];
            arr[size + lowerBound] = temp;
        }

        return br;
    }

    /**
     * queue keeps insertion order and shuffledQueue the shuffled order; mediaIds blocks duplicates
     * by description.getMediaId().
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        private final HashSet<String> mediaIds = new HashSet<>();
        private final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        private final List<MediaSessionCompat.QueueItem> shuffledQueue = new ArrayList<>();
        /**
         * -1 means nothing has been added yet; the first added item moves it to 0.
         */
        private int currentIndex = -1;
        /**
         * Once set, the shuffled order is kept for the rest of the callback's life.
         */
        private boolean shuffleDone = false;

        /**
         * Metadata for the current item; null makes the next onPlay run onPrepare first.
         */
        private MediaMetadataCompat metadata;

        /**
         * Maps -1 to 0 and leaves any other value unchanged.
         */
        private int getCurrentIndex() {
            return currentIndex == -1 ? 0 : currentIndex;
        }


        /**
         * 添加到播放列表
         */
        @Override
        public final void onAddQueueItem(MediaDescriptionCompat description) {
            if (!mediaIds.contains(description.getMediaId())) {
                mediaIds.add(description.getMediaId());
                // The id is description.hashCode(); removal matches items by their media id.
                queue.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
                shuffledQueue.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
                currentIndex = getCurrentIndex();
                mediaSession.setQueue(queue);
            }
        }

        /**
         * 从播放列表删除
         */
        @Override
        public final void onRemoveQueueItem(MediaDescriptionCompat description) {
            if (mediaIds.contains(description.getMediaId())) {
                mediaIds.remove(description.getMediaId());
                removeByMediaId(queue, description.getMediaId());
                removeByMediaId(shuffledQueue, description.getMediaId());
                // Removing can leave currentIndex past the end; onPrepare() clamps it before use.
                currentIndex = getCurrentIndex();
                mediaSession.setQueue(queue);
            }
        }

        private void removeByMediaId(List<MediaSessionCompat.QueueItem> list, String mediaId) {
            // Walking backwards lets removals happen without skipping the entries that shift down.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(list.get(i).getDescription().getMediaId(), mediaId)) {
                    list.remove(i);
                }
            }
        }

        @Override
        public final void onPrepare() {
            // With no item ever added or an empty queue, nothing is prepared and the metadata
            // stays as it was.
            if (currentIndex < 0 || queue.isEmpty()) {
                return;
            }

            setLastPosition(0);//切换音频文件，刷新播放位置置0

            if (!shuffleDone) {
                List<MediaSessionCompat.QueueItem> newList = new ArrayList<>();
                ArrayList<String> newResources = new ArrayList<>();
                // Queues shorter than 3 are never reordered and leave shuffleDone false, so the
                // shuffle is tried again on later prepares.
                if (shuffledQueue.size() >= 3) {
                    // Asking for size values up to size - 1 yields a full permutation of the
                    // shuffled list's indices.
                    int[] ints = pickRandomIndices((shuffledQueue.size() - 1), shuffledQueue.size());
                    if (ints != null) {
                        for (int ran : ints) {
                            MediaSessionCompat.QueueItem item = shuffledQueue.get(ran);
                            newList.add(item);
                            newResources.add(item.getDescription().getMediaId());
                        }

                        shuffledQueue.clear();
                        shuffledQueue.addAll(newList);
                        // The new order's media ids are also handed to MusicLibrary.
                        MusicLibrary.setPlayOrder(newResources);
                    }

                    if (ints != null && shuffledQueue.size() > 0) {
                        shuffleDone = true;
                    }
                }
            }

            // Clamps an index left past the end by removals or by playIndex; for example, a queue
            // of 3 with currentIndex 4 plays index 2.
            if (currentIndex > queue.size() - 1) {//有可能播放列表长度改变了。
                currentIndex = queue.size() - 1;
            }

            int index = currentIndex;
            int shuffleMode = mediaSession.getController().getShuffleMode();

            // The same currentIndex picks from the shuffled list in SHUFFLE_MODE_ALL and from the
            // insertion-order list otherwise, and that list becomes the session's published queue.
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                metadata = MusicLibrary.getMetadata(shuffledQueue.get(index).getDescription().getMediaId());
                mediaSession.setQueue(shuffledQueue);
            } else {
                metadata = MusicLibrary.getMetadata(queue.get(index).getDescription().getMediaId());
                mediaSession.setQueue(queue);
            }
            mediaSession.setMetadata(metadata);
            // Activates the session on first prepare and again after onStop deactivated it.
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
        }

        /**
         * 播放
         */
        @Override
        public final void onPlay() {
            if (!queue.isEmpty()) {
                // Cached metadata is reused, so resuming after a pause plays the same item without
                // re-preparing.
                if (metadata == null) {
                    onPrepare();
                }
                playback.play(currentIndex, metadata);
            }
        }

        /**
         * 暂停
         */
        @Override
        public final void onPause() {
            playback.pause();
        }

        /**
         * 关闭
         */
        @Override
        public final void onStop() {
            playback.stop();
            // Deactivating the session makes the next onPrepare reactivate it.
            mediaSession.setActive(false);
        }

        /**
         * 下一首
         */
        @Override
        public final void onSkipToNext() {
            int size = queue.size();
            if (size == 0) {
                return;
            }
            // At the last index only REPEAT_MODE_ALL goes on; any other mode shows a toast and
            // stays put.
            if (currentIndex >= size - 1) {
                //如果是最后一个，并且列表循环，没问题
                if (mediaSession.getController().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {

                } else {
                    showToast(R.string.lib_audio_playerPlayFileNoMoreFiles);
                    return;
                }
            }
            // Wraps to the start: with a size of 3 and currentIndex 2, the index becomes 3 % 3 =
            // 0.
            currentIndex = ++currentIndex % size;
            metadata = null;
            onPlay();
        }

        /**
         * 上一首
         */
        @Override
        public final void onSkipToPrevious() {
            // At the first index only REPEAT_MODE_ALL goes on; any other mode shows a toast and
            // stays put.
            if (currentIndex == 0) {
                //如果是第一个，并且列表循环。没问题
                if (mediaSession.getController().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {

                } else {
                    showToast(R.string.lib_audio_playerPlayFileNoMoreFiles);
                    return;
                }
            }
            // Wraps to the end: at index 0 with a size of 3, the index becomes 3 and then 2 after
            // the decrement.
            currentIndex = currentIndex > 0 ? currentIndex : queue.size();
            currentIndex--;
            metadata = null;
            onPlay();
        }

        /**
         * 手动指定播放进度
         */
        @Override
        public final void onSeekTo(long pos) {
            playback.seekTo(pos);
        }

        @Override
        public final void onSetRepeatMode(int repeatMode) {
            super.onSetRepeatMode(repeatMode);

            // Storing the mode on the session lets later reads through the controller, in
            // onSkipToNext, onSkipToPrevious and onPlayPause, see it.
            mediaSession.setRepeatMode(repeatMode);
        }

        @Override
        public final void onSetShuffleMode(int shuffleMode) {
            super.onSetShuffleMode(shuffleMode);

            // The stored mode decides in onPrepare which list the current index reads from.
            mediaSession.setShuffleMode(shuffleMode);
        }

        @Override
        public final void onCustomAction(String action, Bundle extras) {
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "playIndex": {//播放指定的歌曲
                        // A missing index reads as -1 and just resumes the current item, as do an
                        // empty or unknown action. An empty queue ignores playIndex.
                        int index = extras.getInt("index", -1);
                        if (index >= 0) {
                            int size = queue.size();
                            if (size != 0) {
                                // An index equal to size passes this check, and onPrepare then
                                // clamps it to the last item.
                                if (index >= 0 && index <= size) {
                                    currentIndex = index;
                                } else {
                                    currentIndex = 0;
                                }
                                metadata = null;
                                onPlay();
                            }
                            break;
                        } else {
                            onPlay();
                            return;
                        }
                    }
                    default:
                        onPlay();
                        break;
                }
            } else {
                onPlay();
            }
        }
    }
}
