/*
 * Drives one lazily created MediaPlayer through its states for whichever queue item play names.
 * play either resumes the loaded item or resets the player and prepares the new uri
 * asynchronously; onPrepared then starts it unless pause came meanwhile. Every state change goes
 * through setState, which publishes a PlaybackStateCompat with the current position to the
 * callback. stop releases the player, so the next play builds a fresh one with its listeners
 * attached again.
 */
package me.vd.lib.audio.player.service.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import me.vd.lib.audio.player.service.PlaybackCallback;
import me.vd.lib.audio.player.service.PlaybackController;

/**
 * Plays the queue items with Android's {@link MediaPlayer} and reports every state change, the
 * start of a track, its end (onPlayPause) and errors to the {@link PlaybackCallback}.
 */
public final class MusicPlayer extends PlaybackController implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SEEK_TO;

    private final Context context;
    private final PlaybackCallback callback;
    private MediaPlayer player;
    private MediaMetadataCompat currentMedia;
    /**
     * -1 means nothing is loaded or the last load failed, which makes the next play prepare from
     * scratch.
     */
    private int currentIndex = -1;
    /**
     * Guards the calls MediaPlayer only allows after preparing: start, pause, seekTo and reading
     * the position.
     */
    private boolean prepared;
    /**
     * Lets a pause that arrives while buffering keep the track paused once it is prepared.
     */
    private boolean playWhenReady;
    private int state = PlaybackStateCompat.STATE_NONE;

    public MusicPlayer(Context context, PlaybackCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void play(int index, MediaMetadataCompat metadata) {
        playWhenReady = true;
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // Needs both index and id to match: the same id at another queue index is loaded again
        // from the start.
        boolean sameItem = player != null && currentMedia != null && index == currentIndex
                && TextUtils.equals(mediaId, currentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        currentIndex = index;
        currentMedia = metadata;
        if (sameItem) {
            // resume; a track still preparing starts in onPrepared
            if (prepared) {
                player.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // reset returns the player to idle, the only state in which setDataSource may be
            // called again.
            player.reset();
        }
        // Cleared before preparing, so pause and seekTo during buffering leave the player alone.
        prepared = false;
        try {
            player.setDataSource(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            // Back to idle with index -1, so retrying the same index prepares again rather than
            // resuming.
            player.reset();
            currentIndex = -1;
            callback.onPlayError(index);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
        // Reported even when the track stays paused.
        callback.onPlayStart(currentIndex);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(PlaybackStateCompat.STATE_PAUSED);
        // The end of a track is reported as a pause; this class never moves to the next item
        // itself.
        callback.onPlayPause();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        mp.reset();
        // Taken before clearing so the callback learns which item failed.
        int failedIndex = currentIndex;
        currentIndex = -1;
        callback.onPlayError(failedIndex);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        if (player != null) {
            // PAUSED is published whenever a player exists, even if it was still buffering or had
            // already stopped.
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void stop() {
        playWhenReady = false;
        if (player != null) {
            // Frees the native player; the next play must build a new one.
            player.release();
            player = null;
        }
        prepared = false;
        currentIndex = -1;
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void seekTo(long position) {
        if (player != null && prepared) {
            // Ignored until prepared; the position is in milliseconds, as MediaPlayer takes it.
            player.seekTo((int) position);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Republishes the unchanged state so the session gets the new position and timestamp.
        setState(state);
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return currentMedia;
    }

    private void setState(int newState) {
        state = newState;
        // 0 before preparing; with speed 1.0 and the elapsedRealtime stamp, controllers
        // extrapolate the live position, e.g. 5000 ms reported 2 s ago reads as 7000 ms.
        long position = player != null && prepared ? player.getCurrentPosition() : 0;
        callback.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(newState, position, 1.0f, SystemClock.elapsedRealtime())
                .build());
    }
}
