package video.downloaderbrowser.app.model.vo.request

import video.downloaderbrowser.app.model.DeviceModel
import video.downloaderbrowser.app.util.ReflectUtils

/**
 * Body of user/register: the device the user registers from.
 */
open class RequestRegister : BaseRequest() {
    var deviceId = ""
    var deviceName = ""
    var deviceOS = ""
    var deviceOSVersion = ""
    var language = ""
    var country = ""

    fun initRequestRegister(deviceModel: DeviceModel) {
        deviceId = deviceModel.deviceId
        deviceName = deviceModel.deviceName
        deviceOS = deviceModel.deviceOS
        deviceOSVersion = deviceModel.deviceOSVersion
        language = deviceModel.language
        country = deviceModel.country
    }

    /** The register fields by name, as the signature covers them. */
    fun toMap(): Map<String, String> = ReflectUtils.toFieldMap(this)
}
