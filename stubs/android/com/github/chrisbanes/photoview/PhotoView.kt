// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView), which is served under no
// Maven coordinates that hold this class: a plain ImageView that fits the image to the view
// (no pinch zoom).
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Lacks the library's scale setters and photo-tap listener methods.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
