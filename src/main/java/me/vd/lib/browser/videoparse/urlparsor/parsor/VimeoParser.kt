/*
 * Fetches a Vimeo player config over a blocking HttpURLConnection, deserializes it, drops repeated
 * qualities and builds a MultiVideoInfo with one format per remaining progressive file. At the
 * same time, on KitKat and later, a script run in the shared browser WebView on the main thread
 * reads the page thumbnail. Whichever of the cover and the parsed info arrives second joins them,
 * and the `cover` field holds the cover if it comes first. After the method returns, background
 * header requests for each file fill in Content-Length and report every change through the
 * listener. Both fields are reset on each call and shared with these callbacks, which run on other
 * threads.
 */
package me.vd.lib.browser.videoparse.urlparsor.parsor

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.model.video.MultiVideoInfo
import me.vd.lib.browser.videoparse.model.VimeoVideoConfig
import me.vd.lib.download.utils.UrlInfo
import me.vd.lib.log.glog.GLog
import me.dt.libbase.json.JsonParser
import okhttp3.Call
import okhttp3.Headers

/**
 * Parses Vimeo player config responses (player.vimeo.com/video/{id}/config) into a MultiVideoInfo.
 */
class VimeoParser : VideoParser {
    /**
     * Stays null until a config has been parsed; the WebView and header callbacks read it from
     * other threads.
     */
    @Volatile
    private var multiVideoInfo: MultiVideoInfo? = null
    /**
     * Holds a cover that arrives before multiVideoInfo exists, so it can be copied in once parsing
     * finishes.
     */
    @Volatile
    private var cover : String = ""

    override fun parseVideoUrl(
        pageUrl: String,
        videoInfoUrl: String,
        listener: VideoParser.VideoInfoUpdateListener?
    ): MultiVideoInfo? {
        multiVideoInfo = null
        cover = ""

        // evaluateJavascript exists only from API 19, so on older devices the cover stays empty.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            GlobalScope.launch {
                // WebView methods must be called on its main thread.
                withContext(Dispatchers.Main){
                    BrowserManager.instance.webView?.evaluateJavascript(GET_COVER_JS_CODE
                    ) { value ->
                        // The result is JSON-encoded: strip the surrounding quotes, skip a missing cover
                        if(value.isNotEmpty() && value != "null"){
                            // For example, a returned value "abc" that includes its quote
                            // characters becomes abc.
                            val current = value.substring(1, value.length - 1)
                            // If parsing has already finished, set the cover and notify at once;
                            // otherwise keep it for the parse path.
                            if(multiVideoInfo != null){
                                multiVideoInfo!!.cover = current
                                listener?.onVideoInfoUpdate(multiVideoInfo!!)
                            }else{
                                cover = current
                            }
                        }
                    }
                }
            }
        }

        try {
            val url = URL(videoInfoUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            // Any status other than 200 skips parsing and returns the still-null multiVideoInfo.
            if(urlConnection.responseCode == HttpURLConnection.HTTP_OK){
                val inputStream = urlConnection.content as InputStream
                val out = ByteArrayOutputStream()
                var data = ByteArray(4096)
                var count : Int
                // `also` stores the byte count before the comparison; read returns -1 at end of
                // stream, which ends the loop.
                while(inputStream.read(data, 0, data.size).also { count = it } > 0){
                    out.write(data, 0, count)
                }
                val json = String(out.toByteArray(), Charset.forName("utf-8"))
                inputStream.close()
                out.close()
                // A null result leaves multiVideoInfo null, and null is returned.
                val videoConfig = JsonParser.fromJson(json, VimeoVideoConfig::class.java)
                videoConfig?.run {
                    // The duplicate removal changes the config's own list, so the loop below sees
                    // only the entries that were kept.
                    multiVideoInfo = buildVideoInfo(removeDuplicateQualities(this))
                    // Copies a cover the script delivered earlier; if it is still empty, the
                    // script callback fills it in later.
                    multiVideoInfo?.cover = cover
                    GlobalScope.launch {
                        withContext(Dispatchers.IO){
                            // Makes one header request per kept file; the answers arrive after
                            // parseVideoUrl has returned.
                            request.files.progressive.forEach { mp ->
                                val url = mp.url
                                UrlInfo.requestUrlHeaderInfo(url, "", object : UrlInfo.HeaderCallback{
                                    override fun onFailure(call: Call, e: IOException?) {
                                        e?.run {
                                            GLog.d("error get video size = " + this.message)
                                        }
                                    }

                                    override fun onResponse(call: Call, response: Headers?) {
                                        response?.run {
                                            val size = response.get("Content-Length")
                                            // Finds the format by its URL because the responses
                                            // can finish in any order.
                                            multiVideoInfo?.videoFormats?.find { it.url == url }?.contentLength = size
                                            listener?.onVideoInfoUpdate(multiVideoInfo!!)
                                        }

                                    }

                                })
                            }
                        }
                    }
                }
            }
            // The sizes are still "0" here; they change later through the listener.
            return multiVideoInfo
        }catch (e : Exception){
            // A bad URL, an I/O failure or a failed cast ends here, and the method returns null.
            GLog.d("parsel vimeo error = " + e.message)
        }
        return null
    }

    /**
     * Keeps the first entry for each quality and removes later ones in place through the iterator.
     * For example, 720p, 360p, 720p becomes 720p, 360p.
     */
    private fun removeDuplicateQualities(videoConfig : VimeoVideoConfig) : VimeoVideoConfig{
        val qualities = HashSet<String>()
        val progressive = videoConfig.request.files.progressive
        val iterator = progressive.iterator()
        while(iterator.hasNext()){
            val p = iterator.next()
            if(qualities.contains(p.quality)){
                iterator.remove()
            }else{
                qualities.add(p.quality)
            }
        }
        return videoConfig
    }

    override fun checkPageUrl(pageUrl: String): Boolean {
        return Pattern.matches(".*(vimeo.com).*", pageUrl)
    }

    override fun checkVideoUrl(videoInfoUrl: String): Boolean {
        // The whole string must match: a numeric id, then /config, then anything, such as a query
        // string.
        return Pattern.matches("https://player.vimeo.com/video/[0-9]+/config.*", videoInfoUrl)
    }

    private fun buildVideoInfo(vimeoVideoConfig: VimeoVideoConfig) : MultiVideoInfo{
        val result = MultiVideoInfo("", "", "Vimeo")
        val progressive = vimeoVideoConfig.request.files.progressive
        progressive?.run {
            this.forEach {
                // The size starts as "0" and is replaced when the header requests answer. The config
                // gives no bitrate, only the frame rate.
                result.videos.add(MultiVideoInfo.MediaFileFormats(it.url, it.mime, 0, "0", it.quality).also { f -> f.fps = it.fps })
            }
        }
        return result
    }

    companion object{
        /**
         * Returns the src of the first element with the class player_thumb. With no such element
         * the script returns undefined, which evaluateJavascript reports as "null".
         */
        const val GET_COVER_JS_CODE = "(function getVimeoVideoCover(){\n" +
                "     var img = document.getElementsByClassName('player_thumb');\n" +
                "     if(img.length > 0){\n" +
                "        return img.item(0).src;\n" +
                "     }\n" +
                "})()"
    }
}
