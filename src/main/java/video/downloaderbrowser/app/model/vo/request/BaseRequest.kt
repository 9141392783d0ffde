/*
 * Base for JSON request payloads: construction copies the application's appType, and requestBody
 * serializes this whole object with JsonParser as a UTF-8 JSON body.
 */
package video.downloaderbrowser.app.model.vo.request

import okhttp3.MediaType
import okhttp3.RequestBody

import me.dt.libbase.json.JsonParser

import video.downloaderbrowser.app.VDApplication

open class BaseRequest {
    var appType = 0
    /**
     * The body is rebuilt on every read, so field changes made after construction are included.
     */
    val requestBody: RequestBody get() {
        val gson = JsonParser.toJson(this)
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            gson
        )

    }

    init {
        val app = VDApplication.get()
        appType = app.appType
    }
}
