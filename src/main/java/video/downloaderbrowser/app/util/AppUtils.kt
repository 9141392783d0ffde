/*
 * Handles the shared-storage permission and the popups shown when it is refused. isGranted is
 * process-wide: checkPermissions or a grant sets it, refreshes the device's unique id and starts
 * user registration, which needs the flag. A plain denial shows a retry popup that requests again,
 * and a denial with "never ask" shows a guide popup that opens the app's system settings. An
 * AppUtils instance owns the two popups, reuses them across requests, and drops them in
 * dismissDialogs.
 */
package video.downloaderbrowser.app.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import me.dt.easypermition.PermissionRequestActivity
import me.dt.easypermition.PermissionUtils
import me.dt.easypermition.callback.PermissionListener
import me.dt.easypermition.callback.RationaleCallback
import me.vd.lib.log.glog.GLog
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.user.UserModule
import video.downloaderbrowser.app.widget.popup.PermissionGuidePopup
import video.downloaderbrowser.app.widget.popup.PermissionPopup

class AppUtils {

    /**
     * Created on the first show and reused afterwards. dismissDialogs sets both fields back to
     * null.
     */
    private var settingsDialog: PermissionGuidePopup? = null
    private var retryDialog: PermissionPopup? = null

    companion object {

        /**
         * Written from permission callbacks and read by UserModule.registerUser, which returns
         * early while it is false.
         */
        @Volatile
        var isGranted = false
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * The listener is replaced on each show, so a tap re-requests permissions for the activity
         * passed in most recently and then closes the popup.
         */
        fun showRetryDialog(appUtils: AppUtils, activity: Activity) {
            if (appUtils.retryDialog == null) {
                appUtils.retryDialog = PermissionPopup(activity)
            }
            appUtils.retryDialog!!.listener = object: PermissionPopup.ActionListener {
                override fun onGetPermission() {
                    appUtils.requestPermissions(activity)
                    appUtils.retryDialog!!.dismiss()
                }
            }
            appUtils.retryDialog!!.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }

        fun showSettingsDialog(appUtils: AppUtils, activity: Activity) {
            if (appUtils.settingsDialog == null) {
                appUtils.settingsDialog = PermissionGuidePopup(activity)
            }
            // Tapping opens the system settings but leaves this popup showing.
            appUtils.settingsDialog!!.listener = object: PermissionGuidePopup.ActionListener {
                override fun onGetPermission() {
                    openAppSettings(activity)
                }
            }
            appUtils.settingsDialog!!.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }


        fun openAppSettings(activity: Activity) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // The "package:" URI points the settings screen at this app's own details page.
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivity(intent)
        }

        /** Work that writes to shared storage (the device id file) runs only once storage access is granted. */
        fun isSupported(): Boolean = isGranted

        /**
         * When both permissions are already held, it does what a grant does and returns true.
         * Otherwise it returns false without asking.
         */
        fun checkPermissions(activity: Activity): Boolean {
            if (PermissionUtils.checkPermissions(activity, *permissions)) {
                isGranted = true
                VDApplication.get().getDeviceModel().updateDeviceUniqueId()
                UserModule.instance.registerUser()
                return true
            }
            return false
        }
    }


    fun dismissDialogs() {
        settingsDialog?.dismiss()
        retryDialog?.dismiss()
        retryDialog = null
        settingsDialog = null
    }

    fun requestPermissions(activity: Activity) {

        // Every outcome arrives through this listener. Only a grant sets isGranted, and each kind
        // of refusal leads to one of the two popups.
        PermissionRequestActivity.launch(
            activity,
            permissions,
            object : PermissionListener {
                override fun permissionGranted() {
                    isGranted = true
                    VDApplication.get().getDeviceModel().updateDeviceUniqueId()
                    UserModule.instance.registerUser()
                }

                override fun permissionDenied(requestCode: Int, deniedPermissions: Array<String>) {
                    showRetryDialog(this@AppUtils, activity)
                }

                // With "never ask" the system will not prompt again, so the only path left is the
                // settings screen.
                override fun permissionDeniedAndNeverAsk(
                    requestCode: Int,
                    deniedPermissions: Array<String>
                ) {
                    GLog.i("requestCode = $requestCode")
                    showSettingsDialog(this@AppUtils, activity)
                }

                override fun showRationale(
                    requestCode: Int,
                    rationalePermissions: Array<out String>,
                    callback: RationaleCallback?
                ) {
                    GLog.i("showRationale")
                    // Goes on with the request straight away instead of showing a rationale.
                    callback?.proceed()
                }
            }
        )
    }
}
