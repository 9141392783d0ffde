/*
 * Glide bitmap transformation that redraws an image through a rounded-rectangle path, rounding
 * only the corners that the enum flags switch on. equals, hashCode and the disk cache key are all
 * built from radius and corner type, so Glide can tell differently configured instances apart.
 */
package me.dt.imageloader.transformation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Rounds only the corners that cornerType names, with the given radius in pixels.
 */
class RoundedCornerTransformation(private val radius: Int, private val cornerType: CornerType) : BitmapTransformation() {

    /**
     * Flags go clockwise from the top-left, the same order as the radii array in transform.
     */
    enum class CornerType(val topLeft: Boolean, val topRight: Boolean, val bottomRight: Boolean, val bottomLeft: Boolean) {
        ALL(true, true, true, true),
        TOP(true, true, false, false),
        BOTTOM(false, false, true, true),
        LEFT(true, false, false, true),
        RIGHT(false, true, true, false)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Glide's pool.get returns a cleared bitmap, so pixels outside the path stay transparent;
        // the result keeps the source's width and height.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = radius.toFloat()
        fun radii(on: Boolean) = if (on) r else 0f
        // Eight values, an x and a y radius per corner, clockwise from the top-left; for TOP with
        // radius 12 this is 12,12,12,12,0,0,0,0.
        val corners = floatArrayOf(
            radii(cornerType.topLeft), radii(cornerType.topLeft), radii(cornerType.topRight), radii(cornerType.topRight),
            radii(cornerType.bottomRight), radii(cornerType.bottomRight), radii(cornerType.bottomLeft), radii(cornerType.bottomLeft)
        )
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat()), corners, Path.Direction.CW)
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // For radius 8 and TOP the key text is RoundedCornerTransformation8TOP, the same string
        // hashCode uses.
        messageDigest.update(("RoundedCornerTransformation" + radius + cornerType).toByteArray())
    }

    override fun equals(other: Any?) =
        other is RoundedCornerTransformation && other.radius == radius && other.cornerType == cornerType

    override fun hashCode() = ("RoundedCornerTransformation" + radius + cornerType).hashCode()
}
