/*
 * Handles the version check response by Base64-decoding it, parsing it into a VersionVo and then
 * deciding on the main dispatcher whether to show the update dialog. The dialog shows when
 * showDialog is set, or when isCurVersionNewer holds and either isForceVersion holds or
 * curVersionCode differs from the ignored version stored in MMKV. Errors and failure messages are
 * only logged after the base handling.
 */
package video.downloaderbrowser.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dt.libbase.json.JsonParser
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.log.glog.GLog

import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.update.UpdateDialogHelper
import video.downloaderbrowser.app.model.vo.VersionVo
import video.downloaderbrowser.app.util.Base64Util

class VersionCheckCallback (
    private val activity: MainActivity,
    context: Context,
) : BaseObserver<String>(context) {
    override fun onSuccess(data: String?) {
        super.onSuccess(data)
        data?.let {
            val json = Base64Util.decode(it)
            // A null parse result returns from onSuccess before any coroutine is launched.
            val versionVo = JsonParser.parse(json, VersionVo::class.java) ?: return
            activity.launch {
                withContext(Dispatchers.Main) {
                    // Checked inside the coroutine because the activity can close between the
                    // response arriving and this block running.
                    if (activity.isActivityClosed()) {
                        return@withContext
                    }
                    val callback = activity.versionDialogCallback
                    if (versionVo.showDialog) {
                        //强制弹框
                        UpdateDialogHelper.showUpdateDialog(versionVo, activity, callback)
                    } else {
                        val ignoreVersion = MmkvHelper.getInstance().getInt("KEY_IGNORE_VERSION")
                        //判断大版本是否更新
                        val isBigVersionUp = UpdateDialogHelper.isCurVersionNewer(versionVo)
                        // With showDialog off and isCurVersionNewer false, no dialog is shown at
                        // all.
                        if (isBigVersionUp) {
                            //检查大版本是否是强制更新
                            if (UpdateDialogHelper.isForceVersion(versionVo)) {
                                UpdateDialogHelper.showUpdateDialog(versionVo, activity, callback)
                            } else {
                                //是否在忽略版本中找到
                                val isExit = versionVo.curVersionCode != null && ignoreVersion == versionVo.curVersionCode
                                if (!isExit) {
                                    //弹框处理
                                    UpdateDialogHelper.showUpdateDialog(versionVo, activity, callback)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        GLog.d("getVersionCode error = ${e.message}")
    }

    override fun showToast(code: Int?, msg: String?) {
        super.showToast(code, msg)
        GLog.d("getVersionCode fail = $msg")
    }
}
