/*
 * Sets up the application process at startup and holds process-wide state. Crash reporting,
 * storage, logging, key-value storage and the download library are set up in every process. HTTP,
 * ads, routing, the file API, browser callbacks, download-service binding and analytics are wired
 * only when the current process name equals the package name. The companion object keeps the
 * application instance, app and text config, and device model behind static accessors callable
 * from Java. The class is also its own activity lifecycle callback and counts started activities
 * to track how many times the app is opened.
 */
package video.downloaderbrowser.app

import me.vd.lib.browser.base.BrowserManager
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.crash.reporter.CrashReporter
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.android.lib_router.Router
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.file.manager.ContextRef
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.http.HttpManager
import me.vd.lib.download.callback.DownloadCallbacks
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.log.DTUtil
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.site.center.SiteCenterManager
import me.vd.lib.vdutils.store.StorageManager
import me.vd.lib.vdutils.utils.CrashReportUtils
import me.vd.lib.videoplayer.main.VideoPlayerActivity
import video.downloaderbrowser.app.businessmodule.DownloadMediaHolder
import video.downloaderbrowser.app.businessmodule.ad.AdLoaderHolder
import video.downloaderbrowser.app.model.ActivityStackModel
import video.downloaderbrowser.app.model.DeviceModel
import video.downloaderbrowser.app.model.vo.AppConfigVO
import video.downloaderbrowser.app.model.vo.TextConfigVO
import video.downloaderbrowser.app.task.PageDefine
import video.downloaderbrowser.app.task.TaskDefine
import video.downloaderbrowser.app.util.AppUtils
import video.downloaderbrowser.app.language.LanguageManager
import video.downloaderbrowser.app.startup.StartupTasks
import video.downloaderbrowser.app.user.UserModuleHolder

class VDApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Copied from SiteCenterManager.APP_TYPE in onCreate; it stays 0 until then.
     */
    @JvmField
    var appType = 0

    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so the count reflects activities
     * currently started.
     */
    private var activityStack = ActivityStackModel()

    override fun onCreate() {
        super.onCreate()
        // checkSelfPermission exists only from API 23; older versions grant permissions at
        // install, so the flag is set to true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionAllGranted = AppUtils.permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            AppUtils.isGranted = permissionAllGranted
        } else {
            AppUtils.isGranted = true
        }
        appType = SiteCenterManager.APP_TYPE
        // getInstance throws until this assignment has run.
        instance = this
        CrashReporter.with(this)
            .setRestartOnCrash(false)
            .build()
        AnalyticsInitializer.enabled = false
        // Must run before the logger and the download paths below, because both read paths from
        // StorageManager.
        StorageManager.init(applicationContext)
        //日志初始化
        GLog.Builder().logPath(StorageManager.getInstance().currentGodapRootPath + "log/")
            .filePrefix("Video Downloader").debug(false).build()
        MmkvHelper.init(applicationContext)

        //下载库初始化
        val isMainProcess = packageName == CrashReportUtils.getCurProcessName(applicationContext)
        // Every process initializes the download library, but only the main process passes true;
        // for example, a process named package + ":x" passes false.
        DownloadCallbacks.initDownloadLib(applicationContext, isMainProcess)
        // Each media type gets its own subfolder under the download directory, e.g.
        // downloadDirPath + "video/".
        DownloadCallbacks.setVideoDownloadPath(StorageManager.getInstance().downloadDirPath + "video/")
        DownloadCallbacks.setFileDownloadPath(StorageManager.getInstance().downloadDirPath + "picture/")
        DownloadCallbacks.setAudioDownloadPath(StorageManager.getInstance().downloadDirPath + "audio/")

        //只能在主进程调用
        if (packageName == CrashReportUtils.getCurProcessName(applicationContext)) {
            HttpManager.getInstance().setProvider(AnalyticsInitializer.HttpClientFactory())
            AdLoaderHolder.init()
            //配置路由框架
            Router.task().injectPool(TaskDefine())
            // Route tables are injected before any activity starts, so later navigation can
            // resolve pages and tasks.
            Router.page().injectPool(PageDefine(), this)

            if (packageName == CrashReportUtils.getCurProcessName(applicationContext)) {
                ContextRef.getInstance().setContext(applicationContext)
                GLog.d("current user = ${UserModuleHolder.getUserManager().getUserId()}")
                // The file API is bound to whichever user id the user module reports at startup.
                FileApiManager.getInstance().init("https://cdn.example/vu/", UserModuleHolder.getUserManager().getUserId())
                FileApiManager.getInstance().fileActionCallback = AnalyticsInitializer.FileManagerCallbacks()
            }
            //初始化浏览器内核
            GLog.d("initBrowser")
            if (packageName == CrashReportUtils.getCurProcessName(applicationContext)) {
                BrowserManager.instance.init(applicationContext)
                // The service is loaded again for each call; if none is found, every ?. call is
                // skipped and no browser callbacks are set.
                ServiceLoader.load(BrowserLibApi::class.java)?.let {
                    GLog.d("BrowserLibApi service = ${ServiceLoader.load(BrowserLibApi::class.java)}")
                }
                ServiceLoader.load(BrowserLibApi::class.java)?.setNavigationCallback(AnalyticsInitializer.BrowserNavigationHandler())
                ServiceLoader.load(BrowserLibApi::class.java)?.setSettingCallback(AnalyticsInitializer.BrowserConfigProvider())
                ServiceLoader.load(BrowserLibApi::class.java)?.setWebViewCallback(AnalyticsInitializer.BrowserEventHandler())
            }

            // If the download service is already bound, the holder is told now; otherwise it is
            // registered as the listener and told when binding finishes, so the event is not
            // missed either way.
            if (BrowserDownloadManager.getInstance().isBindSuccess) {
                DownloadMediaHolder.onBindSuccess()
            } else {
                BrowserDownloadManager.getInstance().setOnServiceBindFinishListener(DownloadMediaHolder)
            }
            DownloadCallbacks.registerDownloadTaskListener(DownloadMediaHolder.DownloadMediaManager.DownloadEventListener())
        }
        // Built eagerly here; getDeviceModel also builds it on demand if it is still null.
        deviceModel = DeviceModel(this)
        // Applies the stored language choice to this context before any activity is created.
        LanguageManager.instance.applyLocale(LanguageManager.instance.getSelectedLanguage(), this)
        StartupTasks.run()
        // From here on, this class receives the lifecycle events for every activity.
        this.registerActivityLifecycleCallbacks(this)

        // Analytics is started only in the main process, after the rest of the setup.
        if (applicationContext.packageName == CrashReportUtils.getCurProcessName(applicationContext)) {
            DTUtil.initFlurry(applicationContext, false, "YOUR_FLURRY_API_KEY", false)
            AnalyticsInitializer.init()
        }
    }

    /**
     * Returns the shared companion instance, creating it if onCreate has not done so yet.
     */
    fun getDeviceModel(): DeviceModel {
        if (deviceModel == null) {
            deviceModel = DeviceModel(this)
        }
        return deviceModel!!
    }

    companion object {
        private var instance: VDApplication? = null//实例化代象
        @JvmField
        var appConfig: AppConfigVO? = null
        private var textConfig: TextConfigVO? = null
        private var deviceModel: DeviceModel? = null

        @JvmStatic
        fun getInstance(): VDApplication {
            // Throws NullPointerException if called before onCreate sets the instance.
            return instance!!
        }

        @JvmStatic
        fun get(): VDApplication = getInstance()

        @JvmStatic
        fun getAppConfig(): AppConfigVO {
            if (appConfig == null)
                appConfig = AppConfigVO()
            return appConfig!!
        }

        @JvmStatic
        fun getTextConfig(): TextConfigVO? {
            return VDApplication.textConfig
        }

        @JvmStatic
        fun setTextConfig(textConfig: TextConfigVO?) {
            VDApplication.textConfig = textConfig
        }

        /**
         * Each read builds a new mutable copy, or an empty list when the config or its list is
         * null, so callers' edits never reach the config.
         */
        @JvmStatic
        val adultUrls: MutableList<String>
            get() = appConfig?.adultURLs?.toMutableList() ?: ArrayList()

        @JvmStatic
        val topActivity: Activity? get() = Router.getTopActivity()
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    /**
     * Pairs with the increment in onActivityStarted; the count returns to 0 only when every
     * started activity has stopped.
     */
    override fun onActivityStopped(activity: Activity) {
        activityStack.reduceStartCount()

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * A page view is reported only for BaseActivity or VideoPlayerActivity; the log line runs only
     * when no IDataTracker service is loaded.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ServiceLoader.load(IDataTracker::class.java)?.let {
            if (activity is BaseActivity || activity is VideoPlayerActivity) {
                it.onPageView(activity.javaClass.simpleName)
            }
        } ?: GLog.d("iDataTracker is null")
    }

    override fun onActivityStarted(activity: Activity) {
        activityStack.updateActivityName(activity::class.java.name)
        // A count of 0 means no activity was started, so this start counts as one more opening of
        // the app; for example, a stored value of 4 becomes 5 before the count rises to 1.
        if (activityStack.startActivityCount == 0) {
            MmkvHelper.getInstance().put("KEY_OPEN_TIME", MmkvHelper.getInstance().getInt("KEY_OPEN_TIME") + 1)
        }
        activityStack.plusStartCount()

    }
}
