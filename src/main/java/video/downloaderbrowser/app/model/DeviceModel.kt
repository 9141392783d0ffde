/*
 * Gathers device, locale and network details once at construction. When AppUtils.isSupported() is
 * true, it also loads or creates a persistent unique id. The id is read first from MMKV, then from
 * the file at AppConstants.deviceIdFilePath, and is otherwise generated as an MD5 hash. Whichever
 * store lacks a found or new id is filled in. updateDeviceUniqueId fills the id later if
 * construction skipped it, then starts analytics.
 */
package video.downloaderbrowser.app.model

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.io.File
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.dt.libbase.mmkv.MmkvHelper
import me.dt.util.device.info.DeviceInfoUtils
import me.dt.util.system.locale.LanguageUtil
import me.vd.lib.download.utils.FileUtils
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.HashUtils
import me.vd.lib.vdutils.utils.MemoryUtil
import video.downloaderbrowser.app.AnalyticsInitializer
import video.downloaderbrowser.app.AppConstants
import video.downloaderbrowser.app.util.AppUtils

/**
 * This is a utility class with the aim to get user device information.
 */

class DeviceModel(context: Context) {
    var deviceName = ""
    var deviceUniqId = ""//local id
    var deviceModel = "" //largeScreen_manufacturer_model
    var deviceBrand = ""
    var deviceIP = ""
    var deviceMac = ""
    var deviceOS = ""
    var deviceOSVersion = ""
    var language = ""
    var timeZone = ""
    var serial = ""
    var country = ""//cc
    var isEmulator = false

    /**
     * Rebuilt on every read, so it reflects later changes to deviceUniqId.
     */
    val deviceId: String
        get() {
            return "And." + deviceUniqId + ".GP004"
        }

    init {

        deviceName = String.format("%s_%s", Build.MANUFACTURER, Build.MODEL) ?: ""
        // The first part is true or false, depending on whether the screen size bits are at least
        // LARGE, giving for example "true_<manufacturer>_<model>".
        deviceModel = String.format(
            "%s_%s_%s", (context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE,
            Build.MANUFACTURER, Build.MODEL
        ) ?: ""
        deviceBrand = Build.BRAND

        deviceIP = DeviceInfoUtils.ip() ?: ""
        deviceMac = DeviceInfoUtils.mac() ?: ""
        deviceOS = "Android"
        deviceOSVersion = Build.VERSION.RELEASE
        language = LanguageUtil.getCurrentLanguage() ?: ""

        timeZone = TimeZone.getDefault().id ?: ""
        serial = MemoryUtil.getSerial(context) ?: ""
        country = LanguageUtil.getCurrentCountry() ?: ""
        isEmulator = DeviceInfoUtils.isEmulator()
        // When unsupported, deviceUniqId stays empty until a later updateDeviceUniqueId call finds
        // support.
        if (AppUtils.isSupported()) {
            deviceUniqId = initDeviceId()
        }
    }


    private fun initDeviceId(): String {
        // MMKV is checked first; a blank value falls through to the file copy.
        val id = MmkvHelper.kv().getString("KEY_DEVICE_ID", "")
        val result = if (id.isBlank()) {
            GLog.d("deviceId 1")
            val file = File(AppConstants.deviceIdFilePath)
            if (file.exists()) {
                GLog.d("deviceId 2${file.absoluteFile}")
                val idStr = FileUtils.readFromFileUTF8(AppConstants.deviceIdFilePath)
                // Null or blank file content is treated like a missing file, and a new id is
                // generated.
                if (idStr.isNullOrBlank()) {
                    createDeviceId()
                } else {
                    // Copies the file's id back into MMKV so the next lookup succeeds at the first
                    // store.
                    MmkvHelper.kv().putString("KEY_DEVICE_ID", idStr)
                    idStr
                }
            } else {
                GLog.d("deviceId 3")
                createDeviceId()
            }
        } else {
            // Recreates the file copy if it is missing while MMKV still holds the id.
            writeDeviceIdToFile(id)
            id
        }
        return result
    }

    private fun createDeviceId(): String {
        GLog.d("createDeviceId")
        // nextInt(999999) returns 0 to 999998, so adding 1 gives a range of 1 to 999999.
        val randomNumber = Random().nextInt(999999) + 1
        // country and timeZone are already assigned in init before this can run. UUID, time and
        // the random number make each generated id differ.
        val id = HashUtils.toMD5(
            country +
                    timeZone +
                    UUID.randomUUID().toString() +
                    System.currentTimeMillis() + randomNumber
        )
        MmkvHelper.kv().putString("KEY_DEVICE_ID", id)
        writeDeviceIdToFile(id)
        return id
    }

    private fun writeDeviceIdToFile(deviceId: String) {
        val file = File(AppConstants.deviceIdFilePath)
        // An existing file is never overwritten. The write runs asynchronously on the IO
        // dispatcher, so the file may not exist yet when this returns.
        if (!file.exists()) {
            GlobalScope.launch(Dispatchers.IO) {
                FileUtils.writeToFile(deviceId, AppConstants.deviceIdFilePath)
            }
        }
    }


    fun updateDeviceUniqueId() {
        if (AppUtils.isSupported()) {
            GLog.d("updateDeviceUniqueId")
            // Only a call that finds the id empty generates it and initialises analytics; later
            // calls do nothing.
            if (deviceUniqId.isEmpty()) {
                deviceUniqId = initDeviceId()
                AnalyticsInitializer
                AnalyticsInitializer.init()
            }
        }
    }
}
