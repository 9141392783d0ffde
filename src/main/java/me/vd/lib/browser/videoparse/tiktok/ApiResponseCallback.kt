/*
 * Turns an OkHttp response from the aweme detail endpoint into one playback URL for a
 * ParseCallback. On a 2xx status it walks aweme_detail, video, play_addr and url_list, and reports
 * the first entry. Any other status reports the HTTP code. A network failure, or any exception
 * while reading or parsing, reports -1.
 */
package me.vd.lib.browser.videoparse.tiktok

import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import me.vd.lib.log.glog.GLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class ApiResponseCallback(
    private val callback: ParseCallback<String>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback.onError(-1, e.message ?: "")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val resultBody = response.body()?.string() ?: ""
                GLog.d("resultBody = $resultBody")
                
                // An empty body makes JSONObject throw. A missing key makes get throw, and a value
                // of the wrong type makes the casts throw. Every one of these reaches the catch
                // and becomes error -1.
                val jsonObject = JSONObject(resultBody)
                val awemeDetail = jsonObject.get("aweme_detail") as JSONObject
                val video = awemeDetail.get("video") as JSONObject
                val playAddr = video.get("play_addr") as JSONObject
                val urlList = playAddr.get("url_list") as JSONArray
                
                GLog.d("download url = ${urlList.get(0)}")
                callback.onSuccess(urlList.get(0).toString())
            } else {
                callback.onError(response.code(), "")
            }
        } catch (e: Exception) {
            callback.onError(-1, e.message.toString())
        }
    }
}
