package video.downloaderbrowser.app.watermark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.base.BaseActivity

/**
 * TikTok without watermark: a shared video link is resolved by WatermarkParseController, which
 * offers the download with or without the watermark; without a link, the TikTok page opens in the
 * browser to find one.
 */
class WatermarkHandleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareUrl = intent.getStringExtra(EXTRA_SHARE_URL)
        if (shareUrl.isNullOrEmpty()) {
            ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(this, intent.getStringExtra(EXTRA_PAGE_URL) ?: "")
            finish()
        } else {
            WatermarkParseController(this).parseTikTokVideoUrl(shareUrl, true)
        }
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
