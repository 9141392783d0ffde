/*
 * Gathers app and device details into a plain object for requests. The constructor fills identity
 * fields that don't change, while initClientInfo fills the emulator, root and VPN flags, the
 * timestamp and the IP, which stay 0 or empty until it is called. The flags are stored as 1 or 0,
 * not as booleans.
 */
package video.downloaderbrowser.app.model.vo.request

import android.os.Build
import android.provider.Settings

import me.dt.util.device.info.DeviceInfoUtils
import me.vd.lib.vdutils.utils.MemoryUtil

import video.downloaderbrowser.app.VDApplication

/**
 * 客户端详细信息
 *
 */
class ClientInfo {
    /**
     * SDK调用方包名
     */
    var appId = ""

    /**
     * APP版本号，
     */
    var appVersion = ""

    /**
     * 备注 device id
     */
    var deviceId = ""

    /**
     * 设备厂商
     */
    var manufacture = ""

    /**
     * 操作系统，此处全写死为"And"
     */
    var platform = ""

    /**
     * 设备序列号
     */
    var serialNumber = ""

    /**
     * mac地址
     */
    var mac: String = ""

    /**
     * 设备原生id
     */
    var deviceOriginalId: String = ""

    /**
     * 客户端ip
     */
    var ip: String = ""

    /**
     * 客户端是否在模拟器中运行
     */
    var isSimulator = 0

    /**
     * 客户端是否有 root 的风险
     */
    var rooted = 0

    /**
     * 客户端是否使用了 vpn
     */
    var connectedVPN = 0

    /**
     * 客户端时间戳，单位毫秒
     */
    var clientTime: Long = 0

    /**
     * Helper results that are null become empty strings, so every string field stays non-null.
     */
    init {
        val app = VDApplication.get()
        appId = app.packageName
        appVersion = "1.0.2"
        deviceId = app.getDeviceModel().deviceId
        manufacture = Build.MANUFACTURER
        platform = "And"
        serialNumber = MemoryUtil.getSerial(app)?: ""
        mac = DeviceInfoUtils.mac()?:""
        deviceOriginalId = Settings.System.getString(app.contentResolver, Settings.Secure.ANDROID_ID)?:""
        // The IP is left empty here and is only filled by initClientInfo.
        ip = ""
    }

    /**
     * Each call runs the three checks again and overwrites clientTime with the current epoch
     * milliseconds, so calling it again refreshes all five values.
     */
    fun initClientInfo() {
        this.isSimulator = if (DeviceInfoUtils.isEmulator()) 1 else 0
        this.rooted = if (MemoryUtil.isRooted()) 1 else 0
        this.connectedVPN = if (MemoryUtil.isVpnUsed()) 1 else 0
        this.clientTime = System.currentTimeMillis()
        this.ip = DeviceInfoUtils.ip()?:""
    }
}
