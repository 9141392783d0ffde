package video.downloaderbrowser.app.model.vo.request

/**
 * Body of user/feedback: the (encrypted) e-mail and the feedback text.
 */
class RequestFeedback : BaseRequest() {
    var content = ""
    var email = ""
}
