/*
 * Extends AppGlideModule without registering any components, so Glide uses its defaults.
 */
package video.downloaderbrowser.app.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.module.AppGlideModule

class LocalAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    }
}
