/*
 * Reads the picture embedded in an audio file on a background thread and passes the bytes to a
 * weakly held listener on the main thread, skipping delivery when nothing was found or the
 * listener has been collected.
 */
package me.vd.lib.audio.player.ui.adapter.loader;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public final class AlbumArtTask extends AsyncTask<String, Void, byte[]> {

    private WeakReference<OnArtReadyListener> listenerRef;
    private String path;

    public AlbumArtTask(String path, OnArtReadyListener listener) {
        this.path = path;
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Returns null when the file has no embedded picture or any step throws, an empty argument
     * list included; the retriever is released in every case.
     */
    private static byte[] extractArt(String...song) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            String path = song[0];
            mediaMetadataRetriever.setDataSource(path);
            return mediaMetadataRetriever.getEmbeddedPicture();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected final byte[] doInBackground(String... params) {
        return extractArt(params);
    }

    @Override
    protected final void onPostExecute(byte[] result) {
        super.onPostExecute(result);
        if (result != null && listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onArtReady(result);
        }
    }

    public interface OnArtReadyListener {
        void onArtReady(byte[] data);
    }
}
