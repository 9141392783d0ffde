/*
 * Loads a small solid red PNG through ImageLoader into a laid-out ImageView and checks pixels of
 * the resulting bitmap for circle crop and for top-only rounded corners. A third case checks the
 * placeholder shown when the file does not exist. Native graphics mode makes decoding and drawing
 * produce real pixel values for getPixel to read.
 */
package me.dt.imageloader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import java.io.File
import me.dt.imageloader.transformation.RoundedCornerTransformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun redImageFile(): File {
        // The same file name is rewritten on each call, so every load reads a fresh 40 x 20 red
        // image.
        val file = File(context.cacheDir, "red.png")
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun loadInto(options: ImageLoadOptions): Bitmap {
        val view = ImageView(context)
        // Giving the view 40 x 20 bounds before loading lets the loader size its result to the
        // view.
        view.layout(0, 0, 40, 20)
        ImageLoader.load(context, redImageFile(), view, options)
        // The image arrives asynchronously. The loop runs queued main-looper work every 20 ms
        // until a BitmapDrawable is set or 10 seconds pass; on timeout the assertion below fails
        // with its message.
        val end = System.currentTimeMillis() + 10_000
        while (view.drawable !is BitmapDrawable && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val drawable = view.drawable
        assertNotNull("no image arrived", drawable as? BitmapDrawable)
        return (drawable as BitmapDrawable).bitmap
    }

    @Test
    fun circleCropGivesASquareWithTransparentCorners() {
        val bitmap = loadInto(ImageLoadOptions(isCircleCrop = true, isBitmap = true, isSkipMemoryCache = true,
            diskCacheStrategy = ImageLoadOptions.DiskCacheStrategy.NONE))
        // Cropping the 40 x 20 source to a circle yields a square. Its corner lies outside the
        // circle and is transparent, while its centre keeps the source red.
        assertEquals(bitmap.width, bitmap.height)
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
        assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    @Test
    fun topCornersRoundOnlyTheTop() {
        val bitmap = loadInto(ImageLoadOptions(cornerRadius = 8, cornerType = RoundedCornerTransformation.CornerType.TOP,
            isBitmap = true, isSkipMemoryCache = true, diskCacheStrategy = ImageLoadOptions.DiskCacheStrategy.NONE))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
        // Radius 8 with the TOP type clears the top-left corner pixel, while the bottom-left
        // corner stays red.
        assertEquals(Color.RED, bitmap.getPixel(0, bitmap.height - 1))
    }

    @Test
    fun placeholderShowsWhileTheFileIsMissing() {
        val view = ImageView(context)
        ImageLoader.load(context, File(context.cacheDir, "missing.png"), view,
            ImageLoadOptions.Builder().placeholder(android.R.drawable.ic_menu_report_image).build())
        shadowOf(Looper.getMainLooper()).idle()
        // The missing file never decodes, so after one idle the view still holds the placeholder,
        // identified by the resource it was created from.
        assertEquals(android.R.drawable.ic_menu_report_image, shadowOf(view.drawable).createdFromResId)
    }
}
