/*
 * Fills the register body from a DeviceModel and turns its fields into a map for signing.
 */
package video.downloaderbrowser.app.model.vo.request

import video.downloaderbrowser.app.model.DeviceModel
import video.downloaderbrowser.app.util.ReflectUtils

/**
 * Body of user/register: this device's id and client details. RequestRegisterSign adds the
 * signature fields.
 */
open class RequestRegister : BaseRequest() {
    var deviceId = ""
    var clientInfo: ClientInfo? = null

    /**
     * Call this before toMap, because until then deviceId is empty and clientInfo is null; each
     * call builds a new ClientInfo.
     */
    fun initRequestRegister(deviceModel: DeviceModel) {
        deviceId = deviceModel.deviceId
        clientInfo = ClientInfo().apply { initClientInfo() }
    }

    /** The fields that are signed. */
    fun toMap(): Map<String, String> = ReflectUtils.toFieldMap(this)
}
