/*
 * Requests read and write external storage through a separate permission activity and handles the
 * result with popups. A plain denial shows a popup whose button asks again. A denial marked
 * never-ask-again shows a guide popup that opens the app's system settings page. Rationale
 * requests continue straight away. Both popups are created on first use and kept in fields, so
 * onDestroy has to dismiss and clear them.
 */
package me.vd.lib.file.manager.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import me.dt.easypermition.PermissionRequestActivity
import me.dt.easypermition.PermissionUtils
import me.dt.easypermition.callback.PermissionListener
import me.dt.easypermition.callback.RationaleCallback
import me.vd.lib.file.manager.widget.popupWindow.PermissionGuidePopup
import me.vd.lib.file.manager.widget.popupWindow.PermissionPopup
import me.vd.lib.log.glog.GLog

class PermissionHelper {
    fun requestPermission(activity: Activity) {
        PermissionRequestActivity.launch(activity, permissions, object : PermissionListener {
            override fun permissionGranted() {
            }

            override fun permissionDenied(requestCode: Int, permissions: Array<out String>?) {
                // The popup is reused across repeated denials. Its listener is reset each time so
                // it points at the current activity.
                if (permissionPW == null) {
                    permissionPW = PermissionPopup(activity)
                }
                permissionPW?.listener = object : PermissionPopup.Listener {
                    override fun onGetPermission() {
                        // Starts the request flow again, then closes this popup.
                        requestPermission(activity)
                        permissionPW!!.dismiss()
                    }
                }
                permissionPW?.show(activity.window.decorView)
            }

            override fun permissionDeniedAndNeverAsk(requestCode: Int, permissions: Array<out String>?) {
                GLog.i("requestCode = $requestCode")
                if (permissionGuideDialog == null) {
                    permissionGuideDialog = PermissionGuidePopup(activity)
                }

                permissionGuideDialog?.listener = object : PermissionGuidePopup.Listener {
                    override fun onGetPermission() {
                        val intent = Intent()
                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        // The package: URI opens this app's own details page in system settings.
                        intent.data = Uri.parse("package:" + activity.packageName)
                        activity.startActivity(intent)
                    }
                }
                permissionGuideDialog?.show(activity.window.decorView)
            }

            override fun showRationale(requestCode: Int, permissions: Array<out String>?, callback: RationaleCallback?) {
                GLog.i("showRationale")
                // Continues the request without showing any explanation to the user.
                callback?.proceed()
            }
        })
    }

    var permissionPW: PermissionPopup? = null

    var permissionGuideDialog: PermissionGuidePopup? = null

    private val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    fun checkPermission(activity: Activity): Boolean {
        PermissionUtils.Holder.getInstance()
        // The result comes directly from PermissionUtils.checkPermissions for both storage
        // permissions.
        return if (PermissionUtils.checkPermissions(activity, *permissions))
            true
        else {
            false
        }

    }

    fun onDestroy() {
        permissionGuideDialog?.dismiss()
        permissionPW?.dismiss()
        // Clearing the fields means later calls create new popups tied to whichever activity is
        // passed in.
        permissionGuideDialog = null
        permissionPW = null
    }

}
