/*
 * start packs a mode flag, a page address and an optional share link into the intent. onCreate
 * wires the back, open-page and parse buttons, and both a typed link and a passed share link go
 * through parse to the controller created there.
 */
package video.downloaderbrowser.app.watermark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.base.BaseActivity

/**
 * TikTok without watermark: a video share link, given by the caller or pasted here, goes to
 * WatermarkParseController, which resolves its addresses and offers the downloads.
 */
class WatermarkHandleActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys that start writes and that onCreate and parse read.
         */
        private const val EXTRA_CLEAR_WATERMARK = "clearWatermark"
        private const val EXTRA_PAGE_URL = "pageUrl"
        private const val EXTRA_SHARE_URL = "shareUrl"

        /**
         * pageUrl is the TikTok page the user can open to find a video; shareUrl, when given, is
         * parsed at once.
         */
        fun start(context: Context, clearWatermark: Boolean, pageUrl: String?, shareUrl: String? = null) {
            val intent = Intent(context, WatermarkHandleActivity::class.java)
            intent.putExtra(EXTRA_CLEAR_WATERMARK, clearWatermark)
            intent.putExtra(EXTRA_PAGE_URL, pageUrl)
            intent.putExtra(EXTRA_SHARE_URL, shareUrl)
            // No FLAG_ACTIVITY_NEW_TASK is added, so context must be an Activity.
            context.startActivity(intent)
        }
    }

    private lateinit var controller: WatermarkParseController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark_handle)
        controller = WatermarkParseController(this)
        val etShareLink = findViewById<EditText>(R.id.etShareLink)
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvOpenTikTok).setOnClickListener {
            // When no BrowserLibApi service is found the tap does nothing; a missing pageUrl opens
            // the site's home page.
            ServiceLoader.load(BrowserLibApi::class.java)?.gotoWebView(this, intent.getStringExtra(EXTRA_PAGE_URL) ?: "https://www.tiktok.com")
        }
        findViewById<View>(R.id.tvParse).setOnClickListener { parse(etShareLink.text.toString().trim()) }
        // The intent survives a recreation, so the share link is parsed again each time onCreate
        // runs.
        intent.getStringExtra(EXTRA_SHARE_URL)?.let {
            etShareLink.setText(it)
            parse(it)
        }
    }

    /**
     * With clearWatermark the link is a share link whose watermark-free address is looked up;
     * otherwise it is taken as the video address itself.
     */
    private fun parse(link: String) {
        // An empty link, or a typed one that is all spaces before trimming, sends no request.
        if (link.isNotEmpty()) {
            // A missing extra defaults to true; start always writes it, so the default applies
            // only to intents built elsewhere.
            controller.parseTikTokVideoUrl(link, intent.getBooleanExtra(EXTRA_CLEAR_WATERMARK, true))
        }
    }
}
