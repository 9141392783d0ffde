package video.downloaderbrowser.app.task

import android.content.Context
import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.setting.SimpleWebViewActivity

class OpenUrlTask(taskParams: TaskParam, val context: Context): BaseTask(taskParams) {
    /** The router creates tasks with their params only; the page opens from the application. */
    constructor(taskParams: TaskParam) : this(taskParams, VDApplication.topActivity ?: VDApplication.get())

    override fun execute() {
        // A missing param or url key gives an empty url, which is still passed to the launcher.
        val url = params.inParams?.getString("url", "")?: ""
        SimpleWebViewActivity.WebLauncher.start(context, url, "")
    }
}
