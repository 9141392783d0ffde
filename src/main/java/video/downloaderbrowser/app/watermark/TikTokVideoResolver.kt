/*
 * Turns a video page link into a final media URL in three chained steps. First the id is cut out
 * of the link. Then a detail request is sent for that id, and the first playback address in its
 * JSON reply is requested in turn, so the URL that request ends at can be reported. Control passes
 * through nested callbacks: AwemeDetailFetcher, then AwemeDetailCallback, then
 * DownloadUrlRequester, then RedirectUrlCallback, which reports to the caller's callback. Every
 * failure reaches that same callback's onError, with -1 for exceptions and network errors and the
 * HTTP code for unsuccessful replies.
 */
package video.downloaderbrowser.app.watermark

import java.io.IOException
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.log.glog.GLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class TikTokVideoResolver {
    /**
     * One client serves both the detail request and the follow-up request; the inner classes reach
     * it through their outer instance.
     */
    private val detailApiOkHttp = OkHttpClient()

    /**
     * When an id is found the result arrives later, asynchronously. An empty id is reported at
     * once as error -1 with an empty message, and no request is sent.
     */
    fun parseVideoId(url: String, callback: ParseCallback<String>) {
        try {
            val resultCallback = AwemeDetailFetcher(callback)
            val videoId = getVideoId(url)
            if (videoId.isNotEmpty()) {
                resultCallback.onSuccess(videoId)
            } else {
                resultCallback.onError(-1, "")
            }
        } catch (e: Exception) {
            // Only catches what is thrown on this call's own thread; errors in the later
            // asynchronous steps travel through the callback chain instead.
            callback.onError(-1, e.message ?: "")
        }
    }

    // Takes the path part after "/video/" up to the query string; a link without it has no id.
    private fun getVideoId(url: String): String {
        val startIndex = url.indexOf("/video/").takeIf { it >= 0 }?.plus("/video/".length) ?: return ""
        val videoIdPart = url.substring(startIndex)
        var id = ""
        for (i in 0 until videoIdPart.length) {
            val ch = videoIdPart[i]
            if (ch != '?') {
                id += ch
            } else {
                break
            }
        }
        GLog.d("videoId = $id")
        return id
    }

    inner class AwemeDetailFetcher(private val callback: ParseCallback<String>): ParseCallback<String> {
        override fun onSuccess(result: String) {
            try {
                // The id is inserted into the query as is, without escaping.
                val videoApi = "https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=${result}&retry_type=no_retry&mcc_mnc=&app_language=en&language=en&carrier_region=&carrier_region_v2=&is_my_cn=1&fp=&pass-region=1&pass-route=1&ac=wifi&channel=googleplay&aid=1180&app_name=trill&version_code=494&device_platform=android&ab_version=4.9.3&ssmix=a&manifest_version_code=494&update_version_code=4940&resolution=1080*1920&dpi=480&iid=YOUR_INSTALL_ID&device_id=YOUR_DEVICE_ID&device_type=MI+8&os_version=9&os_api=28&device_brand=Xiaomi&openudid=YOUR_OPENUDID"
                val videoDownloadUrlCallback = DownloadUrlRequester()
                GLog.d("api url = $videoApi")
                val request = Request.Builder().url(videoApi)
                    .header("Host", "api-h2.tiktokv.com")
                    .header("x-ss-tc", "0")
                    .header("x-ss-req-ticket", System.currentTimeMillis().toString())
                    .header("sdk-version", "1")
                    .header("user-agent", "com.ss.android.ugc.trill/494 (Linux; U; Android 9; en_US; MI 8; Build/PKQ1.180729.001; Cronet/58.0.2991.0)")
                    .build()
                // enqueue delivers the reply on an OkHttp background thread, so every later step,
                // including the caller's callback, runs off the main thread.
                detailApiOkHttp.newCall(request).enqueue(AwemeDetailCallback(videoDownloadUrlCallback))
            } catch (e: Exception) {
                callback.onError(-1, e.message ?: "")
            }
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            callback.onError(errorCode, errorMsg)
        }

        /**
         * Its errors and its final result both go to the callback that was passed to parseVideoId.
         */
        inner class DownloadUrlRequester : ParseCallback<String> {
            override fun onSuccess(result: String) {
                val request = Request.Builder().url(result)
                    .header("User-Agent", "http")
                    .header("Content-Type", "application/json")
                    .build()
                // OkHttp follows redirects by default, so the request seen by RedirectUrlCallback
                // is the last hop of the chain.
                detailApiOkHttp.newCall(request).enqueue(RedirectUrlCallback(callback))
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                callback.onError(errorCode, errorMsg)
            }
        }
    }

    class AwemeDetailCallback(val aweme: ParseCallback<String>) : Callback {
        override fun onFailure(call: Call, ioe: IOException) {
            aweme.onError(-1, ioe.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                if (response.isSuccessful) {
                    val bodyText = response.body()?.string() ?: ""
                    GLog.d("resultBody = $bodyText")
                    // A missing key makes get throw, and a wrong type makes the cast throw; an
                    // empty url_list also throws at index 0. All of these end in the catch below
                    // as error -1.
                    val awemeDetails = JSONObject(bodyText).get("aweme_detail") as JSONObject
                    val video = awemeDetails.get("video") as JSONObject
                    val playAddr = video.get("play_addr") as JSONObject
                    val urlList = playAddr.get("url_list") as JSONArray
                    GLog.d("download url = ${urlList[0]}")
                    aweme.onSuccess(urlList[0].toString())
                } else {
                    aweme.onError(response.code(), "")
                }
            } catch (e: Exception) {
                // Unlike the elvis form used elsewhere, toString() turns a missing message into
                // the text "null".
                aweme.onError(-1, e.message.toString())
            }
        }
    }

    class RedirectUrlCallback(val callback: ParseCallback<String>) : Callback {
        override fun onFailure(call: Call, ioe: IOException) {
            callback.onError(-1, ioe.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                // Reports the URL of the final request after any redirects; the response body is
                // not read.
                val url = response.request().url().toString()
                callback.onSuccess(url)
            } else {
                callback.onError(response.code(), "")
            }
        }
    }
}
