/*
 * Wraps one nullable share text field, apk, which defaults to an empty string.
 */
package video.downloaderbrowser.app.model.vo

data class ShareVO(
    // 分享文案
    val apk: String? = "",

)
