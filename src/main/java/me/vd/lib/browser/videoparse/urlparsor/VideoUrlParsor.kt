/*
 * Finds video addresses among a WebView's loaded resources and in the results of injected page
 * scripts, and reports them to a Listener. parseUrl runs on one single-thread executor:
 * parseUrlInner judges each resource URI by page host and guessed MIME type, getCompleteUrl
 * rewrites the accepted ones, and handleVideoUrl filters ad-like hosts before notifying. The page
 * scripts post VideoTagInfo back through onVideoTagInfoGet, whose tag handlers run on a second
 * executor that parseVideoDetails also uses for the registered VideoParser instances. init sets up
 * the script bridges and adds the Vimeo parser. After release both executors are shut down, and
 * parseUrl, parseVideoDetails and onVideoTagInfoGet then drop new work.
 */
package me.vd.lib.browser.videoparse.urlparsor

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.vd.lib.browser.model.video.MultiVideoInfo
import me.vd.lib.browser.videoparse.CommonVideoParser
import me.vd.lib.browser.videoparse.FacebookWatchParser
import me.vd.lib.browser.videoparse.TikTokVideoParser
import me.vd.lib.browser.videoparse.model.VimeoVideoConfig
import me.vd.lib.browser.videoparse.urlparsor.parsor.VideoParser
import me.vd.lib.browser.videoparse.urlparsor.parsor.VimeoParser
import me.vd.lib.log.glog.GLog
import me.dt.libbase.json.JsonParser
import me.vd.lib.browser.util.UrlUtils

/**
 * Implements both callback interfaces, so it passes itself to the injectors and tag handlers as
 * this@VideoUrlParsor.
 */
class VideoUrlParsor (val listener: Listener): VideoTagInfoListener, VideoTagHandler.VideoSizeListener {

    companion object {
        private const val lightUrlFormat = "https://download.ted.com/talks/%s-light.mp4?apikey=YOUR_TED_API_KEY"
        private const val mp480UrlFormat = "https://download.ted.com/talks/%s-480p.mp4?apikey=YOUR_TED_API_KEY"
        /**
         * getCompleteUrl fills %s with the path segment that follows a
         * vd/vid/video/vds/vids/videos segment.
         */
        private var videoUrlFormat = "https://download.ted.com/talks/%s.mp4?apikey=YOUR_TED_API_KEY"
    }

    /**
     * Callbacks are made from inside executor tasks as well as from the caller's thread, so an
     * implementation cannot assume it runs on the main thread.
     */
    interface Listener {
        /**
         * 返回结果为 MultiVideoInfo，即：有多格式的视频，返回时在本线程Thread返回
         */
        fun onMultiFormatVideoUriFind(videoInfo: MultiVideoInfo)

        fun onVideosInfoParsedFailed()

        /**
         * 返回结果为 VideoInfo，即，一个视频，那么直接在本线程Thread返回
         */
        fun onVideoUriFind(url: String, imgUrl: String?, isDownloadUrl: Boolean = true)

        /**
         * 视频 size 改变，这里给出的参数只有 可能是0 或者视频 size > 0
         */
        fun onVideoSizeChanged(video: VideoInfo)

        /**
         * 因为可能会有定制化的操作（如解析视频地址，放在子线程处理）
         * 此方法可能不在主线程返回
         */
        fun onVideoInfoParsed(videoTagInfo: VideoInfoWrapper)

        fun onVideoParseStart(from: String)

        fun onVideoInfoUpdate(videoInfo: MultiVideoInfo)
    }

    /**
     * A plain substring test, so ted.com anywhere in the string, even in a query, counts.
     */
    private fun isTedUrl(url:String): Boolean {
        return url.contains("ted.com")
    }

    /**
     * A URI counts as content unless its host holds an ad, static, api or analytics marker or its
     * path holds a banner folder. A null authority or path is read as empty and so passes. For
     * example, host x.ads.y fails and host video.y passes.
     */
    private fun isContentUri(uri: Uri): Boolean {
        var host = uri.authority ?: ""
        var imgPath = uri.path ?: ""
        return !(host.contains(".ad.") || host.contains(".ads.")
                || host.contains(".static.")
                || host.contains(".statics.")
                ||imgPath.contains("/banners/")
                ||imgPath.contains("/banner/")
                || host.contains("api.")
                || host.contains("analytics"))
    }

    private fun getCompleteUrl(pageUrl:String, url:String): String{
        if (url.contains("fbcdn.net") || url.contains("bytestart=")) {
            if (url.contains(".mp4")) {
                val pos = url.lastIndexOf("&bytestart")
                if (pos > 0) {
                    // drop the byte range parameters
                    return url.substring(startIndex = 0, endIndex = pos)
                }
            }
        }
        // For ".../videos/Talk1/index.m3u8" the segment after "videos" is "Talk1", which goes into
        // videoUrlFormat. foundKey is reassigned on every segment, so only the segment directly
        // after a key is used. With no key segment the URL is returned unchanged.
        if (isTedUrl(pageUrl)) {
            val arr = url.split("/")
            var foundKey = false
            for (value in arr) {
                if (foundKey) {
                    GLog.d("video name = $value")
                    return String.format(videoUrlFormat, value)
                }
                foundKey = Regex("^(vd|vid|video|vds|vids|videos)\$").matches(value)
            }
        }

        return url
    }

    /**
     * Returns false only for a non-null URL on dailymotion.com or ted.com. A null URL counts as
     * playable. The result is passed to the common injector.
     */
    private fun canPlay(url:String?):Boolean{
        url?.let {
            if (url.contains("dailymotion.com") || url.contains("ted.com")) {
                return false
            }
        }
        return true
    }

    private val jsInjector = TikTokVideoParser()
    private val videoJsInjector = CommonVideoParser()

    private val jsBridgeHelper = FacebookWatchParser()
    /**
     * Each executor has one thread, so its tasks run one at a time in submission order. URI
     * classification therefore never blocks script-result handling.
     */
    private val executorService = Executors.newSingleThreadExecutor()
    private val executorServiceForJs = Executors.newSingleThreadExecutor()

    /**
     * A copy-on-write list lets the executor threads iterate while parsers are added or removed
     * elsewhere. The contains checks keep out parsers that are equal to one already present.
     */
    private val videoParsers = CopyOnWriteArrayList<VideoParser>()
    fun addVideoParser(videoParser: VideoParser){
        if(!videoParsers.contains(videoParser)){
            videoParsers.add(videoParser)
        }
    }

    fun removeVideoParser(videoParser: VideoParser){
        if(videoParsers.contains(videoParser)){
            videoParsers.remove(videoParser)
        }
    }


    /**
     * Only URIs that parseUrlInner returns true for reach handleVideoUrl. For parser-owned and
     * Vimeo pages, parseUrlInner notifies the listener itself and returns false.
     */
    fun parseUrl(pageUrl: String, uri: Uri) {
        if (!executorService.isShutdown) {
            executorService.submit {
                if (parseUrlInner(pageUrl, uri)) {
                    val url = uri.toString()
                    val retUrl = getCompleteUrl(pageUrl, url)
                    handleVideoUrl(retUrl, null)
                }
            }
        }
    }

    /**
     * 获取视频信息,囊括多格式信息
     */
    fun parseVideoDetails(pageUrl: String, videoUrl: String){
        // The first parser whose checkPageUrl accepts the page owns it. The method returns after
        // that parser whether or not checkVideoUrl matched, so later parsers are not tried.
        for(videoParser in videoParsers){
            if(videoParser.checkPageUrl(pageUrl)){
                if(videoParser.checkVideoUrl(videoUrl)){
                    if (!executorServiceForJs.isShutdown) {
                        executorServiceForJs.submit {
                            val videoInfo = videoParser.parseVideoUrl(pageUrl, videoUrl, object : VideoParser.VideoInfoUpdateListener {
                                override fun onVideoInfoUpdate(videoInfo: MultiVideoInfo) {
                                    listener.onVideoInfoUpdate(videoInfo)
                                }

                            })
                            // A null result from the parser reaches the listener as a failure
                            // through updateVideosInfo.
                            updateVideosInfo(videoInfo)
                        }
                    }
                }
                return
            }
        }
    }

    fun handlePageLoaded(webView: WebView) {
        // Runs on the main dispatcher because WebView calls must be made on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Injection waits one second after the page loads. Each injector runs only when the
            // ones before it returned false: TikTok, Facebook watch, then the common one.
            delay(1000)
            if (jsInjector.injectJs(webView, this@VideoUrlParsor)) {
            }
            else if (jsBridgeHelper.injectJs(webView, this@VideoUrlParsor)) {
            }
            else {
                videoJsInjector.injectJs(
                    webView,
                    this@VideoUrlParsor,
                    canPlay(webView.url)
                )
            }
        }
    }

    /**
     * Must run before pages load so the script bridges exist when handlePageLoaded injects.
     */
    fun init(webView: WebView) {
        GLog.d("VideoUrlParsor init")
        jsInjector.initJsBridge(webView)
        videoJsInjector.initJsBridge(webView)
        jsBridgeHelper.initJsBridge(webView)
        addVideoParser(VimeoParser())
    }

    fun release(webView: WebView) {
        GLog.d("VideoUrlParsor release")
        jsInjector.releaseBridge(webView)
        videoJsInjector.releaseBridge(webView)
        jsBridgeHelper.releaseBridge(webView)
        // shutdownNow discards queued tasks and interrupts running ones. Executors cannot restart,
        // so this instance cannot parse again after release.
        executorService.shutdownNow()
        executorServiceForJs.shutdownNow()
    }

    /**
     * True when the lowercased last path segment ends in m3u8 and a "sec" query parameter is
     * present.
     */
    fun isDailyMotionVideo(uri: Uri): Boolean {
        val imgPath = uri.lastPathSegment.lowercase()
        val m3u8 = Pattern.matches(".+(.m3u8)", imgPath)
        return m3u8 && uri.getQueryParameter("sec") != null
    }

    fun checkIsDailyMotion(pageUrl: String?): Boolean {
        return pageUrl != null && pageUrl.contains("dailymotion.com")
    }

    /**
     * blob: and non-web URLs are dropped first, then ad-like hosts. If Uri.parse throws, the error
     * is only logged and the URL is still reported.
     */
    private fun handleVideoUrl(url:String, imgUrl: String?) {
        if (url.startsWith("blob")) return
        if (!UrlUtils.isWebUrl(url)) return
        GLog.d("video url = $url")
        try {
            val uri = Uri.parse(url)
            if (!isContentUri(uri)) {
                GLog.d("ad video url")
                return
            }
        } catch (e: Exception) {
            GLog.d(e.toString())
        }
        listener.onVideoUriFind(url, imgUrl)
    }

    override fun onVideoTagInfoGet(videoTagInfo: VideoTagInfo) {
        // Tag infos without a handler are ignored.
        videoTagInfo.tagHandler ?: return
        if (!executorServiceForJs.isShutdown) {
            executorServiceForJs.submit {
                if (videoTagInfo.tagHandler!!.isByUserClick()) {
                    listener.onVideoParseStart(videoTagInfo.tagHandler!!.getHandlerName())
                }
                val videos = videoTagInfo.tagHandler!!.handleVideoTag(videoTagInfo, this@VideoUrlParsor).orEmpty()
                // Automatic detections report only the first video, with the tag's cover, through
                // the ad filter. User clicks first signal the start and then deliver the whole
                // list, even when it is empty. A null list from the handler counts as empty.
                if (!videoTagInfo.tagHandler!!.isByUserClick()) {
                    if (videos.isNotEmpty()) {
                        handleVideoUrl(videos[0].videoUrl!!, videoTagInfo.coverUrl)
                    }
                } else {
                    listener.onVideoInfoParsed(
                        VideoInfoWrapper(
                            videoTagInfo.coverUrl,
                            videos.toMutableList()
                        )
                    )
                }
            }
        }
    }


    override fun onVideoSizeParsed(video: VideoInfo) {
        listener.onVideoSizeChanged(video)
    }


    /**
     * 判断是否是视频
     */
    private fun parseUrlInner(pageUrl: String, uri: Uri): Boolean {
        // Returning true means the caller should report the URI. Returning false means it was
        // rejected or was already handled here. The checks run in this order: registered parsers,
        // pages left to the scripts, Vimeo, Dailymotion, TED, then a MIME guess.
        GLog.d("url = ${uri}")

        var videoUrl = uri.toString()
        for (videoParser in videoParsers){
            if(videoParser.checkPageUrl(pageUrl)){
                if(videoParser.checkVideoUrl(uri.toString())){
                    Log.d("parser", "updateDownloadInfo2")
                    // Every URI on a parser-owned page returns false. Matching ones are first
                    // reported raw with isDownloadUrl=false, so parseVideoDetails can resolve them
                    // later.
                    listener.onVideoUriFind(uri.toString(), "", false)
                }
                return false
            }
        }

        // Videos on these pages come only from the injected scripts.
        val blackListPageUrl = pageUrl.contains("tiktok.com/trending") || pageUrl.contains("facebook.com/watch")
        if (blackListPageUrl) {
            return false
        }


        val vimeoUrl = Pattern.matches(".*(vimeo.com).*", pageUrl)
        if (vimeoUrl) {
            // On Vimeo pages only player config URLs are fetched, and this happens synchronously
            // on the executor thread. The body is read in 4096-byte chunks until read returns 0 or
            // less, decoded as UTF-8 and parsed. The first progressive file is reported. Any
            // failure, such as a network error, an empty file list or a null url, is logged and
            // swallowed.
            if (Pattern.matches("https://player.vimeo.com/video/[0-9]+/config.*", videoUrl)) {
                GLog.d("is vimeo video config + $videoUrl")
                try {
                    val url = URL(videoUrl)
                    val con = url.openConnection() as HttpURLConnection
                    if (con.responseCode == HttpURLConnection.HTTP_OK) {
                        val ins = con.content as InputStream
                        val os = ByteArrayOutputStream()
                        val buf = ByteArray(4096)
                        var read:Int
                        do {
                            read = ins.read(buf, 0, buf.size)
                            if (read <= 0 ) {
                                break
                            }
                            os.write(buf, 0, read)
                        } while(true)
                        val content = String(os.toByteArray(), Charset.forName("utf-8"))
                        ins.close()
                        os.close()
                        val vimeoConfig = JsonParser.fromJson(content, VimeoVideoConfig::class.java)
                        vimeoConfig?.let {
                            val videoList = it.request.files.progressive
                            val video = videoList[0]
                            GLog.d("vimeo video  = ${video.url}")
                            handleVideoUrl(video.url!!, null)
                        }
                    }

                }catch (e:Exception) {
                    GLog.d("parsel vimeo error = ${e.message}")
                }

            }
            return false
        }


        // The Dailymotion and TED branches return directly, so mineVideoType only ever takes the
        // value of the generic branch.
        val mineVideoType = if (checkIsDailyMotion(pageUrl)) {
            GLog.d( "checkIsDailyMotion url = $videoUrl")
            return isDailyMotionVideo(uri)

        }
        else if(isTedUrl(pageUrl)) {
            val hlsUrl = uri.toString()
            // Only HLS playlists are accepted; getCompleteUrl then turns them into a download URL.
            if (hlsUrl.contains("/hls/") && hlsUrl.contains("m3u8")) {
                return true
            }
            return false
        }
        else {
            val path = uri.path
            val imgPath = uri.lastPathSegment.lowercase()
            if (!isContentUri(uri)) {
                return false
            }

            // "checkFailedType" marks a rejected URI. A path ending in "/" is rejected; otherwise
            // the type is guessed from the path name and may be null.
            val contentFromName = if (path != null && path.endsWith("/")) {
                "checkFailedType"
            } else {
                null
            } ?: let {
                URLConnection.guessContentTypeFromName(path)?.also {
                    GLog.d( "mimeType 0 = $it")
                }

            }

            // the file name overrides the guessed type, even when none was guessed
            val contentType = contentFromName
                .let { contentType ->
                    if (Pattern.matches(".+(\\.css|\\.php|\\.js|\\.ts|\\.m4s|\\.htm).*", imgPath)) {
                        "checkFailedType"
                    } else {
                        contentType
                    }
                }
                .let { contentType ->
                    if (Pattern.matches(".+(.m3u8)", imgPath)) {
                        // Checked after the extension test, so an m3u8 name wins over it. It
                        // becomes mpegurl unless the path mentions audio or the URL is on
                        // dailymotion.com without a "sec" parameter. For example, "/v/master.m3u8"
                        // gives mpegurl, which gives true.
                        if (path != null && !path.contains("audio")
                            && (!checkIsDailyMotion(videoUrl) || uri.getQueryParameter("sec") != null)
                        ) {
                            "mpegurl"
                        } else {
                            "checkFailedType"
                        }
                    } else {
                        contentType
                    }
                }
                ?.lowercase()

            // Any type containing mpegurl is accepted. Otherwise only exactly "video/mp4" is
            // accepted. A null type or the marker gives false.
            contentType
                ?.let {
                    if (it.contains("mpegurl")) {
                        true
                    } else {
                        !it.contains("mp2t") && it == "video/mp4"
                    }
                }
                ?: false

        }

        return mineVideoType
    }


    /**
     * A null result from a VideoParser is reported as a parse failure.
     */
    private fun updateVideosInfo(videoInfo: MultiVideoInfo?) {
        if (videoInfo != null) {
            listener.onMultiFormatVideoUriFind(videoInfo)
        } else {
            listener.onVideosInfoParsedFailed()
        }
    }
}
