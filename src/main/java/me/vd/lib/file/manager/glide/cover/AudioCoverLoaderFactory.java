/*
 * Registers the audio cover loader with Glide: build returns a fresh stateless AudioCoverLoader
 * and ignores the multi-factory, and teardown has nothing to release.
 */
package me.vd.lib.file.manager.glide.cover;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.nio.ByteBuffer;

/**
 * 音频封面资源
 */
public final class AudioCoverLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {

    @Override
    public final void teardown() {

    }

    @Override
    public final ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
        return new AudioCoverLoader();
    }
}
