/*
 * Turns strings carrying the audio_cover: prefix into Glide loads whose fetcher receives the rest
 * of the string as an audio path.
 */
package me.vd.lib.file.manager.glide.cover;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

public final class AudioCoverLoader implements ModelLoader<String, ByteBuffer> {

    private final static String SCHEME = "audio_cover:";

    public static final String getAudioCoverModel(String key) {
        return SCHEME + key;
    }

    /**
     * 是否可以解析该 model 类型
     */
    @Override
    public final boolean handles(String model) {
        return model.startsWith(SCHEME);
    }

    /**
     * Example: "audio_cover:/music/a.mp3" minus the 12-character prefix leaves "/music/a.mp3" for
     * the fetcher, while the cache key keeps the full prefixed string.
     */
    @Override
    public final LoadData<ByteBuffer> buildLoadData(String model, int width, int height, Options options) {
        // 去掉前缀后即为音频文件路径
        return new LoadData<>(new ObjectKey(model), new AudioCoverFetcher(model.substring(SCHEME.length())));
    }
}
