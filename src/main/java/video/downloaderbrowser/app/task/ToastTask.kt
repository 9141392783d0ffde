/*
 * Shows the "msg" input parameter as a toast through the application context. A missing or empty
 * message shows nothing.
 */
package video.downloaderbrowser.app.task

import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import me.dt.util.toast.ToastUtils
import video.downloaderbrowser.app.VDApplication

class ToastTask(val param: TaskParam) : BaseTask(param) {
    override fun execute() {
        val msg = param?.inParams?.getString("msg", "")
        if (!msg.isNullOrEmpty()) {
            ToastUtils.showMsg(VDApplication.getInstance(), msg)
        }
    }
}
