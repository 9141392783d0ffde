/*
 * Decides from a server VersionVo whether an update is forced or just newer, and shows an
 * UpdateDialog filled from the record's text fields. The singleton keeps the dialog and a showing
 * flag. showUpdateDialog sets the flag, and the dialog's detach callback clears it through
 * dismissDialog. Closing an optional dialog records the offered version code in MMKV under
 * KEY_IGNORE_VERSION.
 */
package video.downloaderbrowser.app.update

import androidx.fragment.app.FragmentActivity
import me.dt.libbase.mmkv.MmkvHelper
import video.downloaderbrowser.app.model.vo.VersionVo
import video.downloaderbrowser.app.widget.dialog.UpdateDialog
import video.downloaderbrowser.app.widget.dialog.UpdateInfo

object UpdateDialogHelper {

    private var dialogShowing = false
    private var dialog: UpdateDialog? = null

    fun isForceUpdate(vo: VersionVo): Boolean {
        return isForceVersion(vo)
    }

    fun isNewVersion(vo: VersionVo): Boolean {
        return isCurVersionNewer(vo)
    }

    fun showUpdateDialog(versionVo: VersionVo, activity: FragmentActivity, callback: Callback?) {
        dialog = UpdateDialog()
        // Every missing text field is shown as an empty string.
        dialog?.data = object : UpdateInfo {
            override fun getSubTitle(): String {
                return versionVo.dialogSubTitle ?: ""
            }

            // showDialog always makes the dialog cancelable. Otherwise only forced updates block
            // cancel: with showDialog false and forceVersionCode 5 it returns false.
            override fun isCancelable(): Boolean {
                if (versionVo.showDialog) {
                    return true
                }

                return !isForceUpdate(versionVo)
            }

            override fun getIcon(): String {
                return versionVo.dialogIcon ?: ""
            }

            override fun getTitle(): String {
                return versionVo.dialogTitle ?: ""
            }

            override fun getContent(): String {
                return versionVo.dialogContent ?: ""
            }

            override fun getButtonText(): String {
                return versionVo.buttonText ?: ""
            }

            override fun getButtonTask(): String {
                return versionVo.buttonTask ?: ""
            }
        }

        dialog?.let {
            it.listener = object : UpdateDialog.UpdateDialogCallback {
                override fun onConfirmClicked() {
                    callback?.onConfirm()
                }

                override fun onCloseClicked() {
                    // The ignore entry is written only for a non-forced, non-showDialog record
                    // whose curVersionCode is above 4.
                    if (!versionVo.showDialog && !isForceUpdate(versionVo)) {
                        if (isNewVersion(versionVo)) {
                            MmkvHelper.getInstance().put("KEY_IGNORE_VERSION", versionVo.curVersionCode)
                        }
                    }
                }

                // The caller hears onDismissed before the showing flag is cleared.
                override fun onDetached() {
                    callback?.onDismissed()
                    dismissDialog()
                }
            }
            it.show(activity.supportFragmentManager, "updateDialog")
            // The flag is set right after show is requested, so isDialogShowing reports true until
            // detach.
            dialogShowing = true
        }
    }

    // 是否是强制升级版本
    fun isForceVersion(vo: VersionVo): Boolean {
        // The threshold is the fixed value 4, and null counts as 0. forceVersionCode 5 gives true,
        // while 4 or null gives false.
        return 4 < (vo.forceVersionCode ?: 0)
    }

    // 最新版本是否比现有版本更新
    fun isCurVersionNewer(vo: VersionVo): Boolean {
        // Same fixed comparison on curVersionCode: 5 gives true, while 4 or null gives false.
        return 4 < (vo.curVersionCode ?: 0)
    }

    fun isDialogShowing(): Boolean {
        return dialogShowing
    }

    fun dismissDialog() {
        dialogShowing = false
    }

    interface Callback {
        /**
         * Default empty bodies let implementers override only the events they need.
         */
        fun onDismissed() {}
        fun onConfirm() {}
    }
}
