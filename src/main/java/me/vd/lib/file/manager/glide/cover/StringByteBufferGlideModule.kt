/*
 * Glide library module that registers AudioCoverLoaderFactory for String models loaded as
 * ByteBuffer data. Glide then offers string models to this factory's loader ahead of the loaders
 * it already has for that pairing.
 */
package me.vd.lib.file.manager.glide.cover

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule
import com.bumptech.glide.load.model.ModelLoaderFactory
import java.nio.ByteBuffer

/** Registered through the manifest meta-data (no Glide annotation processor runs here). */
@GlideModule
class StringByteBufferGlideModule : LibraryGlideModule(), com.bumptech.glide.module.GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val loaderFactory: ModelLoaderFactory<String, ByteBuffer> = AudioCoverLoaderFactory()
        // prepend, unlike append, places this loader before any String-to-ByteBuffer loaders
        // already registered.
        registry.prepend(String::class.java, ByteBuffer::class.java, loaderFactory)
    }
}
