/*
 * Glide data fetcher that reads the picture embedded in an audio file at a local path and delivers
 * it as a ByteBuffer.
 */
package me.vd.lib.file.manager.glide.cover;

import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;

public final class AudioCoverFetcher implements DataFetcher<ByteBuffer> {

    private final String path;

    AudioCoverFetcher(String path) {
        this.path = path;
    }

    @Override
    public final void cleanup() {
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final Class<ByteBuffer> getDataClass() {
        return ByteBuffer.class;
    }

    @Override
    public final DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    /**
     * 根据音频文件路径加载内嵌封面并通过回调返回
     */
    @Override
    public final void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> callback) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        byte[] pictureData;
        try {
            // Any error while opening the file or reading the picture goes to onLoadFailed, and
            // the early return means nothing else is delivered.
            mediaMetadataRetriever.setDataSource(path);
            pictureData = mediaMetadataRetriever.getEmbeddedPicture();
        } catch (Exception e) {
            callback.onLoadFailed(e);
            return;
        } finally {
            // Runs on success and failure alike; an error while releasing is swallowed so it
            // cannot replace the load result.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        // A file with no embedded picture yields null rather than a failure.
        callback.onDataReady(pictureData != null ? ByteBuffer.wrap(pictureData) : null);
    }
}
