/*
 * Shows a web page in an in-app WebView with a title bar and a progress bar. The starter passes a
 * URL and a display name as intent extras. onCreate reads them, sets up the WebView and exposes a
 * script bridge. When a URL is present, it loads the page and attaches clients that drive the
 * progress bar and replace the title with the page's own. Page script can close the screen through
 * the bridge.
 */
package me.vd.lib.file.manager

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
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.log.glog.GLog
import me.vd.lib.search.history.util.StringUtils

class WebViewActivity : BaseActivity() {

    companion object {
        /**
         * Both extras may be null. A null name leaves the title empty until the page reports its
         * own title.
         */
        fun startActivity(context: Context, url: String?, name: String?) {
            val i = Intent()
            i.setClass(context, WebViewActivity::class.java)
            i.putExtra("extra_url", url)
            i.putExtra("extra_name", name)
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_activity_web_view)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val menuBtn = findViewById<TextView>(R.id.btn_title_menu)
        menuBtn.visibility = View.GONE
        val wv = findViewById<WebView>(R.id.wv)
        val webSetting = wv.settings
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.useWideViewPort = true //将图片调整到适合webview的大小
        webSetting.loadWithOverviewMode = true // 缩放至屏幕的大小
        webSetting.setSupportZoom(true) //支持缩放，默认为true。是下面那个的前提。
        webSetting.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSetting.displayZoomControls = false //隐藏原生的缩放控件
        // Pages are always fetched from the network rather than from the HTTP cache.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.allowFileAccess = true //设置可以访问文件
        webSetting.javaScriptCanOpenWindowsAutomatically = true //支持通过JS打开新窗口
        webSetting.loadsImagesAutomatically = true //支持自动加载图片
        webSetting.defaultTextEncodingName = "utf-8" // 设置编码格式
        webSetting.setAppCacheEnabled(false)
        webSetting.domStorageEnabled = true
        // Page script reaches the JsBridge methods through the global AndroidJS object, for
        // example AndroidJS.closeActivity().
        wv.addJavascriptInterface(JsBridge(), "AndroidJS")
        val url = intent.getStringExtra("extra_url")
        val name = intent.getStringExtra("extra_name")
        GLog.d("url = $url")
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text=name
        // The load and both clients are set up only when the URL passes this check. Otherwise the
        // view stays blank and no progress or title updates happen.
        if (!StringUtils.isNull(url)) {
            wv.loadUrl(url)
            //WebViewClient就是帮助WebView去处理一些页面控制和请求通知的
            wv.webViewClient = object : WebViewClient() {
                // Returning true tells the WebView not to load the requested URL itself. Nothing
                // here loads it either, so tapping links keeps the current page.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                // Hides the bar once loading ends. The next progress callback makes it visible
                // again.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.progress = 100
                    progressBar.visibility = View.GONE
                }
            }
            wv.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // Replaces the name passed in the intent with the document title.
                    tvTitle.text = title
                }

                //获得网页的加载进度并显示
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun jumpUrl(newUrl: String?) {
            // The newUrl argument is not used; the call only closes the screen.
            finish()
        }

        //关闭界面
        @JavascriptInterface
        fun closeActivity() {
            finish()
        }

        @JavascriptInterface
        fun getLanguage(): String {
            return ""
        }
    }

}
