/*
 * Resolves TikTok video URLs with one shared OkHttpClient, and every request is asynchronous.
 * getWatermarkVideoDownloadUrl fetches a share page and extracts the video address.
 * getNoWatermarkUrlFromVideoShareUrl runs three steps in order. It cuts the video id out of the
 * link, asks the detail API for the play_addr URL, then requests that URL and reports where it
 * ends up after redirects. Each step's failure goes straight to the caller's callback.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.net.Uri
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.log.glog.GLog
import okhttp3.OkHttpClient
import okhttp3.Request

class TikTokUrlParser {
    var client: OkHttpClient = OkHttpClient()

    fun getWatermarkVideoDownloadUrl(shareLink: String, callback: ParseCallback<String>) {
        try {
            val parsedUri = Uri.parse(if (shareLink.startsWith("http")) shareLink else "https://$shareLink")
            val url = "${parsedUri.scheme}://${parsedUri.authority}${parsedUri.path}"
            
            val mySetVideoUrlCallback = DelegatingCallback(callback)
            
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", BrowserManager.instance.webView?.settings?.userAgentString
                    ?: "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.122 Mobile Safari/537.36")
                .build()
            
            client.newCall(request).enqueue(ShareLinkCallback(this, mySetVideoUrlCallback))
            
        } catch (e: Exception) {
            callback.onError(-1, e.message ?: "")
        }
    }

    /**
     * Success is reported only after the redirect request finishes. Exceptions thrown
     * synchronously in any step, such as a bad substring index, become error -1.
     */
    fun getNoWatermarkUrlFromVideoShareUrl(videoShareUrl: String, callback: ParseCallback<String>) {
        try {
            val myApiCallback = object : ParseCallback<String> {
                override fun onSuccess(videoId: String) {
                    try {
                        getOriLink(formatVideoUrl(videoId), object : ParseCallback<String> {
                            override fun onSuccess(oriLink: String) {
                                getLink(oriLink, callback)
                            }

                            override fun onError(errorCode: Int, errorMsg: String) {
                                callback.onError(errorCode, errorMsg)
                            }
                        })
                    } catch (e: Exception) {
                        callback.onError(-1, e.message ?: "")
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    callback.onError(errorCode, errorMsg)
                }
            }

            val videoIdStartIndex = videoShareUrl.indexOf("/video/") + "/video/".length
            val videoIdAndMore = videoShareUrl.substring(videoIdStartIndex)
            
            val videoId = buildString {
                for (c in videoIdAndMore) {
                    if (c == '?') break
                    append(c)
                }
            }
            
            GLog.d("videoId = $videoId")
            
            if (videoId.isNotEmpty()) {
                myApiCallback.onSuccess(videoId)
            } else {
                myApiCallback.onError(-1, "")
            }
        } catch (e: Exception) {
            callback.onError(-1, e.message ?: "")
        }
    }

    /**
     * 从分享页源码中截取视频地址，失败返回空串
     */
    internal fun parseVideoUrl(responseBody: String): String = try {
        responseBody.split("\"video\":{\"urls\":[\"")[1]
            .split("\"],")[0]
    } catch (e: Exception) {
        ""
    }

    /**
     * Queries the detail API; ApiResponseCallback turns the JSON into the first play_addr URL.
     */
    private fun getOriLink(apiUrl: String, callback: ParseCallback<String>) {
        GLog.d("api url = $apiUrl")
        
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "http")
            .header("Content-Type", "application/json")
            .build()
        
        client.newCall(request).enqueue(ApiResponseCallback(callback))
    }

    private fun formatVideoUrl(videoId: String) = 
        "https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=$videoId"

    /**
     * The response body is ignored; RedirectCallback reports only the final request URL.
     */
    private fun getLink(link: String, callback: ParseCallback<String>) {
        val request = Request.Builder()
            .url(link)
            .header("User-Agent", "http")
            .header("Content-Type", "application/json")
            .build()
        
        client.newCall(request).enqueue(RedirectCallback(callback))
    }
}
