/*
 * Displays a page named by the launching intent in a WebView with JavaScript, DOM storage and zoom
 * on and caching off. The title starts as the intent's name and is replaced by the page's own
 * title once that arrives. The progress bar shows while a page loads and hides when it finishes.
 * The WebView cancels every navigation it is asked to override, so moving to another page goes
 * through the AndroidJS bridge: jumpUrl hands the URL to the browser library and closes this
 * screen. The bridge also reports the device language and can close the activity.
 */
package video.downloaderbrowser.app.setting

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.search.history.util.StringUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity

class SimpleWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(WebBackListener())
        findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
        findViewById<WebView>(R.id.wv).settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // LOAD_NO_CACHE fetches from the network every time and ignores cached copies.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"
            domStorageEnabled = true
        }
        // This is registered before loadUrl, so the page's scripts can reach it as AndroidJS from
        // the first load.
        findViewById<WebView>(R.id.wv)
            .addJavascriptInterface(JsBridge(), "AndroidJS")
        // Both extras are set by WebLauncher.start, and either may be null.
        val url = intent.getStringExtra("extra_url")
        val title = intent.getStringExtra("extra_name")
        GLog.d("url = $url")
        findViewById<TextView>(R.id.tv_title).text = title
        // When StringUtils.isNull reports no url, nothing loads and no clients are attached, so
        // the screen stays blank under the given title.
        if (!StringUtils.isNull(url)) {
            findViewById<WebView>(R.id.wv).loadUrl(url)
            findViewById<WebView>(R.id.wv).webViewClient = WebPageClient()
            findViewById<WebView>(R.id.wv).webChromeClient = WebChromeHandler()
        }
    }

    private inner class WebBackListener : View.OnClickListener {
        override fun onClick(v: View) {
            finish()
        }
    }

    private inner class WebChromeHandler : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            findViewById<TextView>(R.id.tv_title).text = title
        }

        /**
         * The bar is shown on every update, so it reappears on later loads after onPageFinished
         * has hidden it.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }
    }

    private inner class WebPageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The bar is filled to 100 and then hidden; the next load's progress updates show it
            // again.
            findViewById<ProgressBar>(R.id.progressBar).progress = 100
            findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.GONE
        }

        /**
         * Returning true cancels the navigation in this WebView and opens nothing else, so links
         * tapped in the page do not move it. The first loadUrl does not pass through this
         * callback.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }

    }
    /**
     * The bridge methods are called on a WebView background thread, not the UI thread, which is
     * why jumpUrl posts its work to a view.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun jumpUrl(url: String) {
            // The 100 ms post runs the logging, the hand-off and finish on the main thread after
            // the JavaScript call has returned.
            findViewById<ProgressBar>(R.id.progressBar).postDelayed({
                // Only URLs containing this substring log the sign-in event, with no parameters.
                if (url.contains("facebook")) {
                    ServiceLoader.load(IDataTracker::class.java)
                        ?.logEvent("signin_facebook", null)
                }
                // If no BrowserLibApi implementation is registered, load returns null, nothing
                // opens, and the activity still finishes.
                ServiceLoader.load(BrowserLibApi::class.java)?.run {
                    gotoWebView(this@SimpleWebViewActivity, url)
                }
                finish()
            }, 100)
        }

        @JavascriptInterface
        fun getLanguage(): String = VDApplication.get().getDeviceModel()!!.language

        @JavascriptInterface
        fun closeActivity() = finish()
    }

    /**
     * url and name travel as the extra_url and extra_name extras, which onCreate reads back.
     */
    companion object WebLauncher {
        fun start(context: Context, url: String?, name: String?) {
            val intent = Intent()
            intent.setClass(context, SimpleWebViewActivity::class.java)
            intent.putExtra("extra_url", url)
            intent.putExtra("extra_name", name)
            context.startActivity(intent)
        }
    }
}
