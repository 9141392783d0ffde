package video.downloaderbrowser.app.task

import android.content.Context
import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import video.downloaderbrowser.app.setting.SimpleWebViewActivity

class OpenUrlTask(taskParams: TaskParam, val context: Context): BaseTask(taskParams) {
    override fun execute() {
        // A missing param or url key gives an empty url, which is still passed to the launcher.
        val url = getParams()?.inParams?.getString("url", "")?: ""
        SimpleWebViewActivity.webLauncher.start(context, url, "")
    }
}
