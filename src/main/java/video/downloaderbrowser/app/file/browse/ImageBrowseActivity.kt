/*
 * Shows one image file full-screen in a zoomable PhotoView and logs a back-press event tagged with
 * the screen that opened it. Callers go through Launcher.start, which records the source page in a
 * companion field and passes the file path as the "imagePath" extra. onCreate reads that extra,
 * and onBackPressed reads the stored page.
 */
package video.downloaderbrowser.app.file.browse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.github.chrisbanes.photoview.PhotoView
import me.dt.imageloader.ImageLoader
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import java.io.File
import java.util.LinkedHashMap

class ImageBrowseActivity: BaseActivity() {

    companion object Launcher {

        /**
         * This field lives in the companion, so every instance shares it and it holds the page
         * from the most recent start call, which may not be the page that opened the activity now
         * closing.
         */
        private var sourcePage = ""

        fun start(context: Context, path: String) {
            // Only three caller types are recognised; any other Context, such as a service, leaves
            // the page empty.
            sourcePage = if (context is MainActivity) {
                context.currentPageName()
            } else if (context is DownloadActivity) {
                "download_page"
            } else if (context is NewPrivateFolderActivity) {
                "private_folder_page"
            } else {
                ""
            }
            val intent = Intent(context, ImageBrowseActivity::class.java)
            intent.putExtra("imagePath", path)
            context.startActivity(intent)
        }
    }

    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browse)
        imagePath = intent.getStringExtra("imagePath")
        // A missing or blank extra leaves the PhotoView empty instead of loading a File with no
        // path.
        if (!imagePath.isNullOrBlank()) {
            ImageLoader.instance.load(this, File(imagePath!!), findViewById<PhotoView>(R.id.photoView), null)
        }
    }

    override fun onBackPressed() {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["page"] = sourcePage
        // When ServiceLoader.load returns null, the event is skipped, but super.onBackPressed
        // still runs, so back navigation is never blocked.
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_picture_back", params)
        super.onBackPressed()
    }

}
