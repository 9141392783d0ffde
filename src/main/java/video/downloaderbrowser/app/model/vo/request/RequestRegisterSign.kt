/*
 * Adds nonce, timestamp and signature fields to those inherited from RequestRegister.
 */
package video.downloaderbrowser.app.model.vo.request

class RequestRegisterSign : RequestRegister() {
    var nonceStr = "" // 字符串
    var timestamp: Long? = 0 // 时间戳
    var sign = "" // 签名
}
