/*
 * Holds the process-wide browser state: the app context, the Room database, the host-supplied
 * callbacks and one shared, pre-configured WebView. init must run first, because it stores the
 * context that the WebView getter uses and creates the database that other screens read through
 * db. The settings getters ask localSettingCallback and fall back to defaults when no callback is
 * set or it returns null.
 */
package me.vd.lib.browser.base

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.room.Room
import java.util.Locale
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.browser.api.BrowserSettingCallback
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.browser.model.db.VDDataBase
import me.vd.lib.browser.widget.MyWebView
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.vdutils.store.StorageManager
import me.vd.lib.vdutils.utils.CrashReportUtils

class BrowserManager {

    companion object {
        /**
         * Created on first access under a lock, so concurrent callers get the same instance.
         */
        private val instanceLazy by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { BrowserManager() }
        val instance: BrowserManager
            get() = instanceLazy
    }

    var context: Context? = null

    var localSettingCallback: BrowserSettingCallback? = null
    var localNavigationCallback: NavigationCallback? = null
    var localWebViewCallback: WebViewCallback? = null

    var db: VDDataBase? = null
    var webView: WebView? = null
        get() {
            if (field == null) {
                field = MyWebView(context, null)
                field!!.settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    allowContentAccess = true
                    loadsImagesAutomatically = true
                    defaultTextEncodingName = "utf-8"
                    domStorageEnabled = true
                }
            }
            return field
        }


    /**
     * Order matters: the storage manager is set up before the download paths are read from its
     * downloadDirPath.
     */
    fun init(context: Context) {
        this.context = context
        // When the schema version changes and no migration exists, Room drops and recreates the
        // "dt-web" database.
        db =
            Room.databaseBuilder(context, VDDataBase::class.java, "dt-web")
                .fallbackToDestructiveMigration()
                .build()
        StorageManager.init(context)
        MmkvHelper.init()
        MmkvHelper.init(context)
        // The flag is true only when the current process name equals the package name, which is
        // the app's main process.
        DownloadCallbacks.initDownloadLib(
            context,
            context.packageName == CrashReportUtils.getCurProcessName(context)
        )
        //设置下载路径
        DownloadCallbacks.setVideoDownloadPath(StorageManager.getInstance().downloadDirPath + "video/")
        // Non-video files are stored under the "picture/" subfolder.
        DownloadCallbacks.setFileDownloadPath(StorageManager.getInstance().downloadDirPath + "picture/")
        DownloadCallbacks.setAudioDownloadPath(StorageManager.getInstance().downloadDirPath + "audio/")

        BrowserDownloadHelper.getInstance().init()
    }


    val userId: Long get() {
        // Falls back to 0 when no callback is set or the callback returns null.
        return localSettingCallback?.onGetUserId() ?: 0L
    }

    val locale: Locale get() {
        return localSettingCallback?.onGetLanguageLocale() ?: Locale.getDefault()
    }

    fun getAdultURLs(): List<String> {
        return localSettingCallback?.onGetAdultWebSites() ?: arrayListOf()
    }

    val listRecommendApp: List<WebSiteModel> get() {
        return localSettingCallback?.onGetRecommendWebSites() ?: arrayListOf()
    }

}
