/*
 * Text settings that hold an optional ShareVO with the share text, null by default.
 */
package video.downloaderbrowser.app.model.vo

data class TextConfigVO(
    // 分享配置
    val shareTxt: ShareVO? = null
)
