/*
 * A process-wide, in-memory catalogue kept in static fields, with every reading and writing method
 * synchronized on the class so the map and both id lists change together. Tracks go in through
 * add, and getMetadata turns a stored MusicData into the MediaMetadataCompat the player and the
 * browser use. The two order lists are set wholesale and read back as fresh copies, each falling
 * back to the next: play order, then list order, then insertion order. clear empties all three at
 * once.
 */
package me.vd.lib.audio.player.service.music;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tracks the player may play, keyed by media id in the order they were added, with the order
 * the player screen shows (setMediaIds) and the shuffled order the service picked (setPlayOrder).
 */
public final class MusicLibrary {

    private static final String ROOT = "root";
    /**
     * Insertion-ordered, so getMediaItems and the default song list follow add order; re-adding an
     * id replaces its data but keeps its first position.
     */
    private static final LinkedHashMap<String, MusicData> music = new LinkedHashMap<>();
    /**
     * Neither list is checked against music, so ids with no stored track are kept as given.
     */
    private static final ArrayList<String> mediaIds = new ArrayList<>();
    private static final ArrayList<String> playOrder = new ArrayList<>();

    private MusicLibrary() {
    }

    public static synchronized void add(MusicData data) {
        music.put(data.getMediaId(), data);
    }

    public static synchronized void clear() {
        music.clear();
        mediaIds.clear();
        playOrder.clear();
    }

    public static String getRoot() {
        return ROOT;
    }

    public static synchronized List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (String id : music.keySet()) {
            // Every item is flagged playable and none browsable.
            result.add(new MediaBrowserCompat.MediaItem(getMetadata(id).getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    public static synchronized MediaMetadataCompat getMetadata(String mediaId) {
        MusicData data = music.get(mediaId);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        // Without stored data the metadata still carries the id, but no title, duration or file
        // uri.
        if (data != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, data.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, data.getArtist())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, data.getAlbum())
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, data.getGenre())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, data.getDuration())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, data.getMusicFileUri())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, data.getAlbumArtImageUri());
        }
        return builder.build();
    }

    public static synchronized void setPlayOrder(ArrayList<String> ids) {
        playOrder.clear();
        // Copies the elements, so later changes to the caller's list do not reach the library.
        playOrder.addAll(ids);
    }

    public static synchronized void setMediaIds(ArrayList<String> ids) {
        mediaIds.clear();
        mediaIds.addAll(ids);
    }

    /** The ids in list order; before setMediaIds, the order they were added. */
    public static synchronized ArrayList<String> getSongList() {
        // Always a new list, so callers may change it freely.
        return new ArrayList<>(mediaIds.isEmpty() ? music.keySet() : mediaIds);
    }

    /** The ids in the shuffled play order; the list order until a shuffle has been made. */
    public static synchronized ArrayList<String> getFavoriteList() {
        // Example: with no shuffle and no setMediaIds call, tracks added as a, b, c come back as
        // [a, b, c].
        return playOrder.isEmpty() ? getSongList() : new ArrayList<>(playOrder);
    }

    public static synchronized String getArtPath(String mediaId) {
        MusicData data = music.get(mediaId);
        return data == null ? null : data.getAlbumArtImageUri();
    }

    public static synchronized String getFilePath(String mediaId) {
        MusicData data = music.get(mediaId);
        return data == null ? null : data.getMusicFileUri();
    }
}
