/*
 * Holds a nullable header picture URL, with a redirect and a flag that are both optional.
 */
package video.downloaderbrowser.app.model.home

data class HomeHeaderModel(

    val homePicUrl: String?,
    var homePicRedirect: String? = null,
    //webview是否存在
    var isWebviewExist: Boolean? = false

)
