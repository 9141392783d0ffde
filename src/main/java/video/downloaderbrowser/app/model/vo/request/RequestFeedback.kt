/*
 * Holds the message and the reply email, both empty by default, beside the BaseRequest fields.
 */
package video.downloaderbrowser.app.model.vo.request

/** Body of user/feedback. */
class RequestFeedback : BaseRequest() {
    var content = ""
    var email = ""
}
