package me.vd.lib.audio.player.service;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Callback through which the player reports playback events to [MusicService].
 */
public abstract class PlaybackCallback {
    /**
     * 播放的一个音频资源状态变化
     */
    public abstract void onPlaybackStateChanged(PlaybackStateCompat state);

    /**
     * 播放的一个音频资源
     */
    public void onPlayStart(int index) {
    }

    /**
     * Defaults do nothing, so subclasses override only the events they need; only
     * onPlaybackStateChanged is mandatory.
     */
    public void onPlayPause() {
    }

    /**
     * 播放出现异常
     */
    public void onPlayError(int index) {
    }
}
