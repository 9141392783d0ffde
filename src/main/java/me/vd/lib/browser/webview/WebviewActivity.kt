/*
 * Hosts the one web view kept by BrowserManager. onCreate moves it into this screen and points its
 * page client and video finder here; onDestroy detaches it again so the next screen can take it.
 * The URL bar, menu and search feed loadUrl, which also forgets the previous page's video
 * addresses. VideoParseListener and WebViewHelper write pageUrl, downloadUrl and videosInfoUrl
 * back into these public fields. The download button reads them to choose between the format
 * lookup, the no-video notice and a header request. EventBus carries URL changes in and the
 * screen's open or closed state out.
 */
package me.vd.lib.browser.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.base.BrowserBaseHelper
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.bookmark.BookMarkActivity
import me.vd.lib.browser.bookmark.BookMarkManager
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.history.HistoryActivity
import me.vd.lib.browser.model.video.MultiVideoInfo
import me.vd.lib.browser.search.SearchActivity
import me.vd.lib.browser.user.UserManager
import me.vd.lib.browser.util.UrlUtils
import me.vd.lib.browser.videoparse.urlparsor.VideoUrlParsor
import me.vd.lib.browser.webview.event.WebviewStateEvent
import me.vd.lib.browser.widget.dialog.DownloadFormatDialog
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.browser.widget.menu.WebViewMenuPopup
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.vdutils.store.StorageManager
import okhttp3.Headers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The browser screen: the shared web view of BrowserManager under a URL bar, with pull-to-refresh,
 * the menu (reload, home, bookmarks, history, downloads) and the download button.
 */
class WebviewActivity : BaseActivity() {

    /**
     * Address of the page on show, set by loadUrl and on every page start; readers treat null as
     * "".
     */
    var pageUrl: String? = null
    /**
     * Filled by the video finder; loadUrl clears both, so a new page never offers the last page's
     * video. A set downloadUrl wins over videosInfoUrl.
     */
    var downloadUrl: String? = null
    var videosInfoUrl: String? = null
    var videoName: String? = null
    var fileName: String? = null
    /**
     * Address whose cookies go with header requests; when null, the download button uses pageUrl
     * and the format dialog uses "".
     */
    var cookieUrl: String? = null
    var webView: WebView? = null
    var webViewHelper: WebViewHelper? = null
    /**
     * Starts as an EmptyDownloadListener rather than null.
     */
    var downloadListener: BrowserDownloadHelper.OnStartDownloadListener? = EmptyDownloadListener()
    var downloadGuideDialog: DownloadGuideDialog? = null
    var downloadFormatDialog: DownloadFormatDialog? = null
    var selectedMediaFileFormats: MultiVideoInfo.MediaFileFormats? = null

    /**
     * Receives the bookmark save result, observed from onCreate for this screen's lifetime.
     */
    private val bookMarkResult = MutableLiveData<Int>()
    /**
     * Built when the activity object is constructed; onCreate binds it to the web view with init
     * and onDestroy releases it.
     */
    val videoUrlParsor = VideoUrlParsor(VideoParseListener(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // one web view for the whole app: take it from the screen that showed it before
        webView = BrowserManager.instance.webView
        (webView!!.parent as? ViewGroup)?.removeView(webView)
        // addView throws if the view still has a parent, hence the removal just above.
        findViewById<FrameLayout>(R.id.vgWebContainer).addView(webView)
        webViewHelper = WebViewHelper(this)
        // Replaces the client the shared view had, so its page events now come here; onDestroy
        // puts a plain WebViewClient back.
        webView!!.webViewClient = webViewHelper!!
        videoUrlParsor.init(webView!!)

        findViewById<SwipeRefreshLayout>(R.id.sfl_web).setOnRefreshListener(RefreshListener(this))
        val etInputWebsite = findViewById<EditText>(R.id.etInputWebsite)
        etInputWebsite.setOnEditorActionListener(UrlEditorActionListener(this))
        etInputWebsite.onFocusChangeListener = UrlFocusListener(this)
        etInputWebsite.addTextChangedListener(UrlTextWatcher(this))
        findViewById<ImageView>(R.id.ivClose).setOnClickListener { etInputWebsite.setText("") }
        findViewById<ImageView>(R.id.ivRefresh).setOnClickListener { webViewHelper!!.onRefresh() }
        findViewById<ImageView>(R.id.ivSearch).setOnClickListener(SearchClickListener(this))
        findViewById<ImageView>(R.id.ivMenu).setOnClickListener {
            val popup = WebViewMenuPopup(this)
            popup.setOnMenuClickListener(MenuClickListener(this, popup))
            popup.show(it)
        }
        findViewById<ImageView>(R.id.ivDownLoad2).setOnClickListener { onClickDownload() }
        bookMarkResult.observe(this, BookmarkSaveObserver(this))

        // Registers for UrlChangeEvent and announces the screen as open; onDestroy posts the
        // matching state when it closes.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(WebviewStateEvent(true))
        val url = intent.getStringExtra(KEY_URL)
        // an empty url comes back to the page the shared web view still shows
        if (url.isNullOrEmpty()) {
            pageUrl = webView!!.url
            etInputWebsite.setText(pageUrl)
        } else {
            // The extra is formatted by UrlUtils before loading.
            loadUrl(UrlUtils.getFormatUrl(url))
        }
    }

    /**
     * Clears the found video addresses before loading, so the download button starts from nothing
     * on the new page; onPageStarted sets pageUrl and the bar again.
     */
    fun loadUrl(url: String) {
        pageUrl = url
        downloadUrl = null
        videosInfoUrl = null
        findViewById<EditText>(R.id.etInputWebsite).setText(url)
        webView!!.loadUrl(url)
    }

    fun saveBookMark() {
        // Nothing is saved until a page address is known; the result arrives through
        // bookMarkResult.
        val url = pageUrl ?: return
        BookMarkManager.instance.saveBookMark(
            UserManager.getInstance().currentUserId, url, "", webView!!.title ?: "", bookMarkResult
        )
    }

    fun showBookMarkLimitDialog() {
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.web_browser_bookmark_limit)
            .setPositiveButton(R.string.web_browser_open_bookmarks, null)
            .setNegativeButton(R.string.cancel, DismissClickListener)
            .show()
        // getButton returns the button only after show(). A listener set this way replaces the
        // default one that dismisses the dialog, so BookmarkOpenClickListener decides what happens
        // to it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(BookmarkOpenClickListener(this, dialog))
    }

    fun gotoBookMarks() {
        BookMarkActivity.startActivity(this)
    }

    fun gotoHistory() {
        HistoryActivity.startActivity(this)
    }

    fun gotoSearch() {
        startActivity(SearchActivity.getIntent(this, pageUrl, true))
    }

    /**
     * Delivered on the main thread; an event without text is ignored, others are formatted and
     * loaded in this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUrlChange(event: UrlChangeEvent) {
        loadUrl(UrlUtils.getFormatUrl(event.searchText ?: return))
    }

    /**
     * Chooses what the download button does, in order: look up a video's formats, report that no
     * video was found, or let the filter or a custom action take over. Otherwise it requests the
     * file's headers behind a loading dialog, and DownloadHeadersCallback receives them.
     */
    private fun onClickDownload() {
        // The tap is logged before any check, so it counts whether or not a video was found.
        BrowserBaseHelper.onDT_click_video_download(
            UrlUtils.getVideoType(pageUrl), "video", BrowserBaseHelper.Companion.PageIds.WEB_BROWSER, pageUrl ?: ""
        )
        val url = downloadUrl
        // a video known by its formats' address: those are fetched first (format dialog)
        if (url.isNullOrEmpty() && !videosInfoUrl.isNullOrEmpty()) {
            videoUrlParsor.parseVideoDetails(pageUrl ?: "", videosInfoUrl!!)
            return
        }
        if (url.isNullOrEmpty()) {
            BrowserBaseHelper.handleNoVideoFound(this, pageUrl ?: "")
            return
        }
        // A false from the filter ends the tap here, and so does a true from the custom action.
        if (!BrowserBaseHelper.handleFilterDownloadUrl(this, url)) return
        if (BrowserBaseHelper.handleCustomDownloadAction(this, pageUrl ?: "", fileName ?: "")) return
        val loading = LoadingDialogFragment(this)
        loading.show(supportFragmentManager, "download_headers")
        // Cookies come from cookieUrl, else from the page address, else from "".
        UrlInfo.requestUrlHeaderInfo(
            url, BrowserDownloadHelper.getInstance().getCookieString(cookieUrl ?: pageUrl ?: ""),
            DownloadHeadersCallback(this, loading)
        )
    }

    fun showDownloadDialog(headers: Headers) {
        // The size is parsed from Content-Length by StorageManager; the type shown is
        // Content-Type, or "" when it is missing.
        val size = StorageManager.getInstance().parseContentLength(headers["Content-Length"])
        downloadGuideDialog = DownloadGuideDialog().apply {
            mediaName = fileName ?: ""
            mediaFrom = Uri.parse(pageUrl ?: "").host ?: ""
            mediaType = headers["Content-Type"] ?: ""
            mediaSize = size
            // this@WebviewActivity is needed here, because inside apply a bare downloadUrl names
            // the dialog's own property.
            downloadUrl = this@WebviewActivity.downloadUrl ?: ""
            onClickListener = DownloadGuideListener(this@WebviewActivity, size, headers)
        }
        downloadGuideDialog!!.show(supportFragmentManager, "download_guide")
    }

    fun eventParseFail() {
        BrowserBaseHelper.onDTInBrowser("analysis_fail", pageUrl ?: "")
    }

    override fun onBackPressed() {
        // Back first walks the web view's history; only at its start does the screen log, run the
        // back handler and close.
        if (webView!!.canGoBack()) {
            webView!!.goBack()
            return
        }
        BrowserBaseHelper.onDT_back(BrowserBaseHelper.Companion.PageIds.WEB_BROWSER, pageUrl ?: "")
        BrowserBaseHelper.handleWebViewBack(this)
        super.onBackPressed()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        videoUrlParsor.release(webView!!)
        // the shared web view outlives this screen, with its page
        if (webView?.parent === findViewById<FrameLayout>(R.id.vgWebContainer)) {
            // The client is reset only while the view is still in this screen's container; a newer
            // WebviewActivity that has already taken the view keeps its own client.
            webView?.webViewClient = WebViewClient()
        }
        (webView?.parent as? ViewGroup)?.removeView(webView)
        // Reports the screen as closing with a page loaded only when pageUrl is non-empty.
        EventBus.getDefault().post(WebviewStateEvent(!pageUrl.isNullOrEmpty()))
        super.onDestroy()
    }

    companion object {
        private const val KEY_URL = "WebviewActivity.extra_url"
        private const val KEY_CHECK_SAME_WEBSITE = "WebviewActivity.extra_check_same_website"

        fun startActivity(context: Context, url: String) {
            startActivity(context, url, false)
        }

        /**
         * A non-Activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is added.
         */
        fun startActivity(context: Context, url: String, needCheckSameWebSite: Boolean) {
            val intent = getIntent(context, url)
            intent.putExtra(KEY_CHECK_SAME_WEBSITE, needCheckSameWebSite)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Carries only the URL; startActivity adds the same-website flag.
         */
        fun getIntent(context: Context, url: String): Intent {
            return Intent(context, WebviewActivity::class.java).putExtra(KEY_URL, url)
        }
    }
}
