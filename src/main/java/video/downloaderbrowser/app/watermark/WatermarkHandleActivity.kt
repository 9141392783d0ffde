package video.downloaderbrowser.app.watermark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.base.BaseActivity

/**
 * TikTok without watermark. The entry the home sites and the TikTok link dialog start: it opens the
 * TikTok page (or the shared link) in the browser. Resolving a shared link without the watermark
 * (WatermarkParseController) is not joined here yet.
 */
class WatermarkHandleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareUrl = intent.getStringExtra(EXTRA_SHARE_URL)
        val url = if (shareUrl.isNullOrEmpty()) intent.getStringExtra(EXTRA_PAGE_URL) else shareUrl
        ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(this, url ?: "")
        finish()
    }

    companion object {
        private const val EXTRA_CLEAR_WATERMARK = "clearWatermark"
        private const val EXTRA_PAGE_URL = "pageUrl"
        private const val EXTRA_SHARE_URL = "shareUrl"

        @JvmStatic
        fun start(context: Context, clearWatermark: Boolean, pageUrl: String?) {
            start(context, clearWatermark, pageUrl ?: "", "")
        }

        @JvmStatic
        fun start(context: Context, clearWatermark: Boolean, pageUrl: String, shareUrl: String) {
            context.startActivity(
                Intent(context, WatermarkHandleActivity::class.java)
                    .putExtra(EXTRA_CLEAR_WATERMARK, clearWatermark)
                    .putExtra(EXTRA_PAGE_URL, pageUrl)
                    .putExtra(EXTRA_SHARE_URL, shareUrl)
            )
        }
    }
}
