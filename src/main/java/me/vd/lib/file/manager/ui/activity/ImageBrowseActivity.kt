/*
 * Full-screen viewer for one local image. The caller passes a file path in the launch Intent's
 * "imagePath" extra, and onCreate reads it back and loads that file into photoView.
 */
package me.vd.lib.file.manager.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import me.dt.imageloader.ImageLoader
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.ui.BaseActivity
import java.io.File

class ImageBrowseActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context, imagePath: String?) {
            val intent = Intent(context, ImageBrowseActivity::class.java)
            intent.putExtra("imagePath", imagePath)
            context.startActivity(intent)
        }
    }

    var imagePath: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browse)

        imagePath = intent.getStringExtra("imagePath")
        // A null or blank path skips the load, so the screen opens with no image.
        if (!imagePath.isNullOrBlank()) {
            ImageLoader.load(this, File(imagePath), findViewById<android.view.View>(R.id.photoView), null)
        }
    }
}
