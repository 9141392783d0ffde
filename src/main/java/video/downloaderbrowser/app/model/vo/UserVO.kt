/*
 * Basic user data: a required numeric ID plus an optional nickname and avatar.
 */
package video.downloaderbrowser.app.model.vo

data class UserVO(

    val userId : Long,
    val nickName : String?,
    val avatar : String?,
)
