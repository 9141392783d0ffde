/*
 * Turns a load request and its optional ImageLoadOptions into a Glide request. The five view
 * overloads all go through loadImage, which picks the decode type and puts the result into an
 * ImageView. The callback overload instead decodes a Bitmap and reports it through BitmapTarget.
 * Both paths share buildRequestOptions, which only reads the options and maps each flag onto a
 * fresh RequestOptions. A null context or data, or a view that is not an ImageView, makes a call
 * do nothing.
 */
package me.dt.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import me.dt.imageloader.transformation.RoundedCornerTransformation

class GlideImageLoader : ImageLoader2 {
    override fun load(context: Context?, path: String?, view: View?, options: ImageLoadOptions?) {
        loadImage(context, path, view, options)
    }

    override fun load(context: Context?, file: File?, view: View?, options: ImageLoadOptions?) {
        loadImage(context, file, view, options)
    }

    override fun load(context: Context?, uri: Uri?, view: View?, options: ImageLoadOptions?) {
        loadImage(context, uri, view, options)
    }

    override fun load(context: Context?, bitmap: Bitmap?, view: View?, options: ImageLoadOptions?) {
        loadImage(context, bitmap, view, options)
    }

    override fun load(context: Context?, resourceId: Int?, view: View?, options: ImageLoadOptions?) {
        loadImage(context, resourceId, view, options)
    }

    /**
     * Needs no view: the image is always decoded as a Bitmap and handed to the callback, which may
     * be null, and then the result is dropped. A null context or data skips the request, so the
     * callback hears nothing at all.
     */
    override fun load(context: Context?, data: Any?, callback: ImageLoadCallback<Bitmap>?, options: ImageLoadOptions?) {
        if (context != null && data != null) {
            val requestOptions = buildRequestOptions(options)
            Glide.with(context).asBitmap().load(data).apply(requestOptions).into(BitmapTarget(callback))
        }
    }

    /**
     * Generic so that every overload's data type reaches the same Glide load call. The view must
     * be an ImageView; any other View, or null, is ignored without error.
     */
    private fun <T> loadImage(context: Context?, data: T, view: View?, options: ImageLoadOptions?) {
        if (context != null && data != null && view is ImageView) {
            // With no options, Glide's default drawable request is used and buildRequestOptions is
            // skipped entirely.
            if (options == null) {
                Glide.with(context).load(data).into(view)
                return
            }
            val requestOptions = buildRequestOptions(options)
            val requestBuilder: RequestBuilder<*>
            // isGif wins over isBitmap: options with both set to true load as a GIF, and options
            // with neither set load as a drawable.
            if (options.isGif) requestBuilder = Glide.with(context).asGif() else if (options.isBitmap) requestBuilder =
                Glide.with(context).asBitmap() else requestBuilder = Glide.with(context).asDrawable()
            requestBuilder.load(data).apply(requestOptions).into(view)
        }
    }

    /**
     * Applies each flag to one RequestOptions in a fixed order; a null options returns it
     * untouched, which leaves Glide's defaults.
     */
    private fun buildRequestOptions(options: ImageLoadOptions?): RequestOptions {
        val requestOptions = RequestOptions()
        if (options == null) {
            return requestOptions
        }
        // -1 marks an unset resource id, here and for the placeholder. When both an id and a
        // drawable are given, the drawable is set after the id.
        if (options.errorResId != -1) {
            requestOptions.error(options.errorResId)
        }
        if (options.errorDrawable != null) {
            requestOptions.error(options.errorDrawable)
        }
        if (options.placeholderResId != -1) {
            requestOptions.placeholder(options.placeholderResId)
        }
        if (options.placeholderDrawable != null) {
            requestOptions.placeholder(options.placeholderDrawable)
        }
        if (options.isFitCenter) {
            requestOptions.fitCenter()
        }
        if (options.isSkipMemoryCache) {
            requestOptions.skipMemoryCache(true)
        }
        if (options.imageSize != null) {
            requestOptions.override(options.imageSize.width, options.imageSize.height)
        }
        // DEFAULT keeps Glide's own disk cache choice. SOURCE maps to Glide's DATA and RESULT to
        // RESOURCE, and any other value sets nothing.
        if (options.diskCacheStrategy != ImageLoadOptions.DiskCacheStrategy.DEFAULT) {
            if (ImageLoadOptions.DiskCacheStrategy.NONE == options.diskCacheStrategy) {
                requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
            } else if (ImageLoadOptions.DiskCacheStrategy.All == options.diskCacheStrategy) {
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            } else if (ImageLoadOptions.DiskCacheStrategy.SOURCE == options.diskCacheStrategy) {
                requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA)
            } else if (ImageLoadOptions.DiskCacheStrategy.RESULT == options.diskCacheStrategy) {
                requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            }
        }
        // Crops and corners are collected and passed together in this order, so several can apply
        // to one image. For example, centre crop with a radius of 8 and ALL yields CenterCrop,
        // then RoundedCorners(8).
        val transformList = ArrayList<Transformation<Bitmap>>()
        if (options.isCenterCrop) {
            transformList.add(CenterCrop())
        }
        if (options.isCircleCrop) {
            transformList.add(CircleCrop())
        }
        if (options.isFitCenterTransform) {
            transformList.add(FitCenter())
        }
        // A radius of 0 or less adds no corner transformation. ALL uses RoundedCorners, and every other corner
        // type uses RoundedCornerTransformation.
        if (options.cornerRadius > 0) {
            if (options.cornerType !== RoundedCornerTransformation.CornerType.ALL) {
                transformList.add(
                    RoundedCornerTransformation(
                        options.cornerRadius,
                        options.cornerType
                    )
                )
            } else {
                transformList.add(RoundedCorners(options.cornerRadius))
            }
        }
        // Skipped when the list is empty, so transform is never called without any transformation.
        if (transformList.size > 0) {
            requestOptions.transform(*transformList.toTypedArray())
        }
        if (options.isDontAnimate) {
            requestOptions.dontAnimate()
        }
        return requestOptions
    }

    /**
     * Forwards Glide's bitmap target events to an optional ImageLoadCallback; a null callback
     * turns both events into no-ops.
     */
    class BitmapTarget : SimpleTarget<Bitmap> {
        private var callback: ImageLoadCallback<Bitmap>? = null

        constructor(callback: ImageLoadCallback<Bitmap>?) {
            this.callback = callback
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            callback?.onLoadSuccess(resource)
        }

        override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {
            // The error drawable is not passed on; the callback only receives an exception with a
            // fixed message.
            callback?.onLoadFailed(Exception("image load failed"))
        }
    }
}
