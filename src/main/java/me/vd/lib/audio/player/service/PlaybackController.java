/*
 * Abstract player contract; MusicPlayer fulfils it over Android's MediaPlayer, taking both a queue
 * index and the item's metadata in play and a millisecond position in seekTo.
 */
package me.vd.lib.audio.player.service;

import android.support.v4.media.MediaMetadataCompat;

/**
 * The player [MusicService] drives: it plays the item at a queue index and reports through a
 * [PlaybackCallback].
 */
public abstract class PlaybackController {

    public abstract void play(int index, MediaMetadataCompat metadata);

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(long position);

    public abstract MediaMetadataCompat getCurrentMedia();
}
