// The views of layout view_video by id, as the Kotlin Android Extensions plugin gave them
// (the plugin no longer exists).
package kotlinx.android.synthetic.main.view_video.view

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import video.downloaderbrowser.app.R

/**
 * Each getter searches the receiver view's subtree again on every read, so call these on the
 * inflated view_video root or an ancestor.
 */
val View.textureView: TextureView get() = findViewById(R.id.textureView)
val View.vgVideoController: View get() = findViewById(R.id.vgVideoController)
val View.sbPlayProgress: SeekBar get() = findViewById(R.id.sbPlayProgress)
val View.ivPlayController: ImageView get() = findViewById(R.id.ivPlayController)
/**
 * Shares its name with Activity.ivBack in the search layout but has a different receiver type and
 * package, so the import and receiver decide which one a call reaches.
 */
val View.ivBack: View get() = findViewById(R.id.ivBack)
val View.ivVideoOrientation: View get() = findViewById(R.id.ivVideoOrientation)
val View.tvVideoName: TextView get() = findViewById(R.id.tvVideoName)
val View.tvVideoCurTime: TextView get() = findViewById(R.id.tvVideoCurTime)
