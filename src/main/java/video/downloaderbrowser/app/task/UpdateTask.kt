/*
 * Starts an update check for this app's package from the activity on top. With no activity on top,
 * the task does nothing.
 */
package video.downloaderbrowser.app.task

import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.launcher.AdLauncher

class UpdateTask(taskParam: TaskParam) : BaseTask(taskParam) {

    override fun execute() {
        val activity = VDApplication.topActivity ?: return
        AdLauncher.checkUpdate(activity, VDApplication.getInstance().packageName)

    }
}
