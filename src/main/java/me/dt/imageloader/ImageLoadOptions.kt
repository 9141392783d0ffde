/*
 * Immutable bundle of per-request image settings: every field is fixed at construction, and Kotlin
 * named arguments with defaults set any subset. Builder covers only the placeholder and error
 * images for Java callers.
 */
package me.dt.imageloader

import android.graphics.drawable.Drawable
import me.dt.imageloader.transformation.RoundedCornerTransformation

/**
 * What GlideImageLoader applies to one request; -1 means no resource id.
 */
class ImageLoadOptions(
    val placeholderResId: Int = -1,
    val placeholderDrawable: Drawable? = null,
    val errorResId: Int = -1,
    val errorDrawable: Drawable? = null,
    val isFitCenter: Boolean = false,
    val isSkipMemoryCache: Boolean = false,
    val imageSize: ImageSize? = null,
    val diskCacheStrategy: DiskCacheStrategy = DiskCacheStrategy.DEFAULT,
    val isCenterCrop: Boolean = false,
    val isCircleCrop: Boolean = false,
    val isFitCenterTransform: Boolean = false,
    val cornerRadius: Int = 0,
    val cornerType: RoundedCornerTransformation.CornerType = RoundedCornerTransformation.CornerType.ALL,
    val isDontAnimate: Boolean = false,
    val isGif: Boolean = false,
    val isBitmap: Boolean = false
) {
    enum class DiskCacheStrategy { DEFAULT, NONE, All, SOURCE, RESULT }

    /**
     * Width and height are kept as given, with no check for zero or negative values.
     */
    class ImageSize(val width: Int, val height: Int)

    /**
     * build() passes only the four placeholder and error values, so every other option keeps its
     * constructor default.
     */
    class Builder {
        @JvmField var placeholderResId = -1
        @JvmField var errorResId = -1
        private var placeholderDrawable: Drawable? = null
        private var errorDrawable: Drawable? = null

        fun placeholder(resId: Int) = apply { placeholderResId = resId }
        fun placeholder(drawable: Drawable?) = apply { placeholderDrawable = drawable }
        fun error(resId: Int) = apply { errorResId = resId }
        fun error(drawable: Drawable?) = apply { errorDrawable = drawable }

        fun build() = ImageLoadOptions(
            placeholderResId = placeholderResId, placeholderDrawable = placeholderDrawable,
            errorResId = errorResId, errorDrawable = errorDrawable
        )
    }
}
