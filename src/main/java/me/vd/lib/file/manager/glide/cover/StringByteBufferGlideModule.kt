package me.vd.lib.file.manager.glide.cover

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.ModelLoaderFactory
import java.nio.ByteBuffer

class StringByteBufferGlideModule : com.bumptech.glide.b.c() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val loaderFactory: ModelLoaderFactory<String, ByteBuffer> = AudioCoverLoaderFactory()
        // prepend puts this loader ahead of the default String loaders, so Glide tries it first
        // for every String model that loads as a ByteBuffer.
        registry.prepend(String::class.java, ByteBuffer::class.java, loaderFactory)
    }
}
