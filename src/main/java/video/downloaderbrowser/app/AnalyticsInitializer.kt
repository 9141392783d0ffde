/*
 * Supplies the app-side setup and callback implementations that the browser, download,
 * file-manager, HTTP and logging libraries call back into. init() gathers device, user, language
 * and connection details into one BaseDT and hands it to DTUtil. The nested classes hand these
 * libraries an OkHttp client that stamps app and device headers on every request, the recommended
 * and adult site lists, navigation into the app's screens, download-event tracking and feedback,
 * and per-activity loading dialogs. A tapped media item opens the matching player or viewer.
 */
package video.downloaderbrowser.app

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Locale
import java.util.WeakHashMap
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import me.dt.util.system.locale.LanguageUtil
import me.dt.util.system.network.NetworkUtils
import me.vd.lib.browser.api.BrowserSettingCallback
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.util.StringCipher
import me.vd.lib.download.model.DownloadTaskStatus
import me.vd.lib.browser.util.UrlUtils
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.network.api.FileBrowserCallback
import me.vd.lib.http.HttpClientProvider
import me.vd.lib.log.DTUtil
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import video.downloaderbrowser.app.businessmodule.DownloadMediaHolder
import video.downloaderbrowser.app.businessmodule.feedback.AdConfig as AdConfigState
import video.downloaderbrowser.app.sdk.analytics.Analytics
import video.downloaderbrowser.app.file.adapter.MediaAdapter
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity
import video.downloaderbrowser.app.file.browse.VideoActivity
import video.downloaderbrowser.app.file.browse.player.music.MusicPlayerHelper
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import video.downloaderbrowser.app.language.LanguageManager
import video.downloaderbrowser.app.model.DeviceModel
import video.downloaderbrowser.app.model.file.getDownloadState
import video.downloaderbrowser.app.user.UserManager
import me.vd.lib.vdutils.utils.HashUtils
import video.downloaderbrowser.app.widget.dialog.FeedbackDialog
import video.downloaderbrowser.app.widget.dialog.LoadingDialog

object AnalyticsInitializer {

    private var initialized = false

    /** Set false by the application while it starts. */
    var enabled = true

    @JvmStatic
    fun init() {
        // The same device model supplies the ID, IP, country and OS version below, so all of these
        // fields describe one device snapshot.
        val deviceModel = VDApplication.get().getDeviceModel()
        val baseDT = BaseDT()
        baseDT.appName = "videodownloader"
        baseDT.appVersion = "1.0.2"
        baseDT.deviceId = deviceModel.deviceId
        baseDT.userId = UserManager.getInstance().getUserId()
        baseDT.ip = deviceModel.deviceIP
        baseDT.language = LanguageManager.instance.getSelectedLanguage()
        baseDT.loginState = false
        // Connection class: -1 none, 1 wifi, 2/3/4 mobile 2G/3G/4G, 5 unknown
        val info: NetworkInfo? = NetworkUtils.getActiveNetworkInfo(VDApplication.getInstance())
        // Starts at 5 (unknown), so a mobile subtype that none of the branches below recognise
        // still ends up as NETWORK_UNKNOWN.
        var availableType = 5
        if (info != null && info.isAvailable) {
            if (info.type == ConnectivityManager.TYPE_WIFI) {
                availableType = 1
            } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes as defined by TelephonyManager.NETWORK_TYPE_*
                availableType = when (info.subtype) {
                    // Each subtype list maps to one generation bucket; for example, subtype 13
                    // gives availableType 4 and then netType "NETWORK_4G".
                    1, 2, 4, 7, 11, 16 -> 2
                    3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> 3
                    13, 18 -> 4
                    else -> {
                        val subtypeName = info.subtypeName
                        // Subtypes not listed above are classed by name instead: these three names
                        // count as 3G, and any other name stays 5 (unknown).
                        if (subtypeName.equals("TD-SCDMA", ignoreCase = true)
                            || subtypeName.equals("WCDMA", ignoreCase = true)
                            || subtypeName.equals("CDMA2000", ignoreCase = true)
                        ) 3 else 5
                    }
                }
            }
        } else {
            // No active network, or one that is not available, is recorded as -1 and reported as
            // NETWORK_NO.
            availableType = -1
        }
        // Turns the numeric class into the label that is logged; 5 and any other value not listed
        // become NETWORK_UNKNOWN.
        val netType = when (availableType) {
            -1 -> "NETWORK_NO"
            1 -> "NETWORK_WIFI"
            2 -> "NETWORK_2G"
            3 -> "NETWORK_3G"
            4 -> "NETWORK_4G"
            else -> "NETWORK_UNKNOWN"
        }
        baseDT.netType = netType
        // Total memory is stored as a formatted size string, not as a raw byte count.
        baseDT.memory = FileSizeUtil.formatFileSizeForN(MemoryUtil.getTotalMemory())
        baseDT.country = deviceModel.country
        // The timestamp is taken once, when init runs, not for each later event.
        baseDT.time = System.currentTimeMillis()
        baseDT.osVersion = deviceModel.deviceOSVersion
        // Every field must be set before this call, since DTUtil receives the finished object
        // here.
        DTUtil.initBaseData(baseDT)
    }

    /**
     * Builds a new client on each call; no client is cached here.
     */
    class HttpClientFactory : HttpClientProvider {
        override fun createClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
            // Application interceptors run in the order they are added, so the FileApiManager
            // interceptor already sees the headers added by headerInterceptor.
            builder.addInterceptor(headerInterceptor)
            builder.addInterceptor(FileApiManager.getInstance().getHttpClientInterceptor())
            return builder.build()
        }

        /**
         * Copies the original headers and appends the app headers with add(), so any header of the
         * same name that the request already carries is kept alongside the new one.
         */
        private val headerInterceptor = Interceptor { chain ->
            val oriReq = chain.request()
            val oriHeaders: Headers = oriReq.headers()
            val builder = oriHeaders.newBuilder()
            builder.add("User-Agent", "okhttp/3.12.0")
            builder.add("language", LanguageUtil.getCurrentLanguage())
            builder.add("country", LanguageUtil.getCurrentCountry())
            builder.add("versionCode", "1.0.2")
            builder.add("appType", "videodownloader")
            // deviceId is sent only when a device model exists; the other headers are sent on
            // every request.
            val model: DeviceModel? = VDApplication.get().getDeviceModel()
            if (model != null) {
                builder.add("deviceId", model.deviceId)
            }
            val request: Request = oriReq.newBuilder().headers(builder.build()).build()
            chain.proceed(request)
        }
    }

    class BrowserConfigProvider : BrowserSettingCallback {
        /**
         * Returns an empty list when no app config has loaded yet; otherwise it keeps the config
         * order and skips any entry named "whatsapp" in any letter case.
         */
        override fun onGetRecommendWebSites(): MutableList<WebSiteModel> {
            val sitesList: MutableList<WebSiteModel> =
                ArrayList()
            val clientConfig = VDApplication.appConfig
            if (clientConfig != null) {
                val defaultSites = clientConfig.listRecommendApp
                for (i in defaultSites.indices) {
                    val model = defaultSites.get(i)
                    if (model.name
                            .equals("whatsapp", ignoreCase = true)
                    ) {
                        continue
                    }
                    // A missing url or name becomes an empty string; picUrl is passed through as
                    // it is.
                    sitesList.add(
                        WebSiteModel(
                            model.picUrl,
                            model.url ?: "",
                            model.name ?: ""
                        )
                    )
                }
            }
            return sitesList
        }

        override fun onGetUserId(): Long {
            return UserManager.getInstance().getUserId()
        }

        override fun onGetAdultWebSites(): List<String> {
            return VDApplication.adultUrls
        }

        override fun onGetLanguageLocale(): Locale {
            // Falls back to the system default locale when the selected language has no known
            // locale.
            return LanguageManager.instance
                .getLocaleFor(LanguageManager.instance.getSelectedLanguage()) ?: Locale.getDefault()
        }
    }

    class BrowserNavigationHandler : NavigationCallback {
        override fun onGoHome(context: Context) {
            MainActivity.start(context)
        }

        override fun onGoDownload(context: Context) {
            DownloadActivity.start(context, false)
        }
    }

    class BrowserEventHandler : WebViewCallback {
        override fun onClickDownloadSpeed(context: Context) {
            DownloadActivity.start(context, true)
        }

        override fun onWebViewBack(context: Context) {
            MainActivity.start(context)
        }

        override fun onNewDownloadStart() {
            Analytics.logEvent("download_video", Bundle())
        }

        /**
         * The context must be an AppCompatActivity, because both casts below depend on it. The
         * page URL is logged first, and then a feedback dialog is shown for that URL.
         */
        override fun onClickDownloadNoVideoFound(context: Context, url: String) {
            val reportConfig = java.util.LinkedHashMap<String, String>()
            reportConfig["website"] = url
            ServiceLoader.load(IDataTracker::class.java)
                ?.logEvent("click_video_download_undownload", reportConfig)
            val callback = FeedbackDialog(url, context)
            callback.callback = (
                AdConfigState.Companion.FeedbackCallback(
                    kotlin.jvm.internal.Ref.ObjectRef<AppCompatActivity>().apply { element = context as AppCompatActivity },
                    context
                )
            )
            callback.show((context as AppCompatActivity).supportFragmentManager, "feedbackDialog")
        }

        /**
         * Returns false for YouTube URLs, after showing the explanatory dialog, and true for every
         * other URL; the context is cast to AppCompatActivity only on the YouTube path.
         */
        override fun onFilterDownloadUrl(context: Context, downloadUrl: String): Boolean {
            if (UrlUtils.isYoutubeUrl(downloadUrl)) {
                val act = context as AppCompatActivity
                AdConfigState.showSuggestDialog(
                    act, StringCipher.formatString(
                        context.getString(
                            R.string.youtube_videos_cannot_be_downloaded
                        )
                    ),
                    StringCipher.formatString(
                        context.getString(
                            R.string.youtube_videos_cannot_be_downloaded_content
                        )
                    )
                )
                return false
            }
            return true
        }

        override fun onDownloadComplete(context: Context, pageUrl: String) {

        }
    }


    class FileManagerCallbacks : FileBrowserCallback {

        /**
         * One dialog per activity. The dialog holds its activity, so the weak key alone never
         * frees the entry; each entry is removed when its activity is destroyed.
         */
        private val loadingDialogs: WeakHashMap<AppCompatActivity, Dialog> = WeakHashMap()

        /**
         * Only the full listing (id -1) is changed. The downloaded media are put in front of the
         * original items, and any other load type is returned unchanged.
         */
        override fun onMediaUpdate(loadTypeId: Int, oriList: List<MediaModel>): List<MediaModel> {
            var baseList: List<MediaModel> = oriList
            // The full listing (-1) also shows the downloaded media
            if (loadTypeId == -1) {
                val dlList = DownloadMediaHolder.DownloadMediaManager.mediaList
                // Checking whether the first downloaded item is already present stops a repeated
                // call from prepending the same downloads twice.
                if ((dlList != null) && !dlList.isEmpty() && !baseList.contains(
                        dlList.get(0)
                    )
                ) {
                    // This branch adds the downloads to the list passed in, so the caller's own
                    // list is changed. The other branch returns a new combined list, with the
                    // downloads after the original items.
                    if (baseList is MutableList) {
                        baseList.addAll(0, dlList)
                    } else {
                        return baseList + dlList
                    }
                }
            }
            return baseList
        }

        override fun encode(oriStr: String): String {
            // Strings are encoded as MD5 hex digests, so the result is a fixed-length hash that
            // cannot be turned back into the input.
            return HashUtils.toMD5(oriStr)
        }

        override fun onCreateFileAdapter(
            list: List<MediaModel>,
            context: Context
        ): BaseMultiItemAdapter<MediaModel> {
            return MediaAdapter(list, context)
        }

        override fun onShowLoadingDialog(activity: AppCompatActivity) {
            // Each activity reuses its own dialog. A lifecycle observer is registered only when a
            // new dialog is created, so each activity gets one removal hook.
            var dialog = loadingDialogs[activity]
            if (dialog == null) {
                dialog =
                    LoadingDialog(activity, LoadingDialog.LoadingStyle.STYLE_LOADING)
                dialog.setCancelable(true)
                loadingDialogs[activity] = dialog
                activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        loadingDialogs.remove(activity)
                    }
                })
            }
            dialog.show()
        }

        /**
         * Does nothing if no dialog was ever shown for this activity.
         */
        override fun onDismissLoadingDialog(activity: AppCompatActivity) {
            val dialog = loadingDialogs[activity]
            dialog?.dismiss()
        }

        override fun onFileContentClick(context: Context, data: MediaModel, list: List<MediaModel>, position: Int) {
            // Items with no local file are ignored, so the non-null assertions on the path further
            // down hold.
            if (data.mediaLocalPath.isNullOrBlank()) {
                return
            }
            // The event name depends on whether the tap came from DownloadActivity; a media type
            // other than video, audio or picture does nothing.
            when (data.mediaType) {
                "video" -> {
                    if (context is DownloadActivity) {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent(
                            "download_video_play",
                            null
                        )
                    } else {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent(
                            "file_video_play",
                            null
                        )
                    }
                    // With no surrounding list, only the tapped file is played, without a
                    // playlist.
                    if (list.isEmpty()) {
                        var path: String = data.mediaLocalPath
                            ?: ""
                        VideoActivity.start(context!!, path)
                        return
                    }
                    // Builds a playlist of completed videos only, in list order. For example, with
                    // [A video done, B audio, C video pending, D video done] and D tapped, the
                    // playlist is [A, D] and playIndex is 1.
                    var playIndex = -1
                    val arrayList: MutableList<String> = ArrayList()
                    for (model in list) {
                        if (model.mediaType == "video") {
                            if (model.getDownloadState() == DownloadTaskStatus.COMPLETED) {
                                val path: String = model.mediaLocalPath
                                    ?: ""
                                arrayList.add(path)
                                if (model.mediaId == data.mediaId) {
                                    playIndex = arrayList.size - 1
                                }
                            }
                        }
                    }
                    // If the tapped video is not among the completed ones, playIndex stays -1 and
                    // nothing is started.
                    if (playIndex >= 0) {
                        VideoActivity.startPlaylist(
                            context!!,
                            arrayList.toTypedArray(),
                            playIndex
                        )
                    }
                }
                "audio" -> {
                    if (context is DownloadActivity) {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent("download_audio_play", null)
                    } else {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent("file_audio_play", null)
                    }
                    // The whole model is passed to the music player, not just its path.
                    MusicPlayerHelper.start(context, data)
                }
                "picture" -> {
                    if (context is DownloadActivity) {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent(
                            "download_picture_play",
                            null
                        )
                    } else {
                        ServiceLoader.load(
                            IDataTracker::class.java
                        )?.logEvent(
                            "file_picture_play",
                            null
                        )
                    }
                    // The path is non-null here because blank paths returned early above.
                    ImageBrowseActivity.start(
                        context,
                        data.mediaLocalPath!!
                    )
                }
            }
        }
    }
}
