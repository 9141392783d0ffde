/*
 * Request that fills userId from UserModule when constructed, after BaseRequest has set appType.
 */
package video.downloaderbrowser.app.model.vo.request

import video.downloaderbrowser.app.user.UserModule

class BaseUserRequest : BaseRequest() {
    var userId = 0L

    init {
        userId = UserModule.instance.getUserId()
    }
}
