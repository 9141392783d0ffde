/*
 * Holds one process-wide ImageLoader2 and forwards every load overload to it unchanged. The
 * delegate is created as a GlideImageLoader on the first call to any load, so no setup call is
 * needed, and every later call reuses it.
 */
package me.dt.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import java.io.File

object ImageLoader : ImageLoader2 {

    /**
     * Null until the first load; only getImageLoader assigns it.
     */
    private var imageLoader: ImageLoader2? = null

    /** The name some callers reach this object by. */
    val instance get() = this

    override fun load(context: Context?, path: String?, view: View?, options: ImageLoadOptions?) {
        getImageLoader().load(context, path, view, options)
    }

    override fun load(context: Context?, file: File?, view: View?, options: ImageLoadOptions?) {
        getImageLoader().load(context, file, view, options)
    }

    override fun load(context: Context?, uri: Uri?, view: View?, options: ImageLoadOptions?) {
        getImageLoader().load(context, uri, view, options)
    }

    override fun load(context: Context?, bitmap: Bitmap?, view: View?, options: ImageLoadOptions?) {
        getImageLoader().load(context, bitmap, view, options)
    }

    override fun load(context: Context?, resourceId: Int?, view: View?, options: ImageLoadOptions?) {
        getImageLoader().load(context, resourceId, view, options)
    }

    override fun load(
        context: Context?,
        data: Any?,
        callback: ImageLoadCallback<Bitmap>?,
        options: ImageLoadOptions?
    ) {
        getImageLoader().load(context, data, callback, options)
    }

    /**
     * Creates the delegate lazily. The !! holds because the field has just been set if it was
     * null.
     */
    private fun getImageLoader(): ImageLoader2 {
        if (imageLoader == null) {
            imageLoader = GlideImageLoader()
        }
        return imageLoader!!
    }
}
