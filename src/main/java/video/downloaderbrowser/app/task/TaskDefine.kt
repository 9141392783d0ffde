/*
 * Maps router task names to the task classes for a toast, an update check and opening a URL.
 */
package video.downloaderbrowser.app.task

import me.vd.android.lib_router.task.TaskPool

class TaskDefine: TaskPool() {
    override fun registerTasks() {
        registerTask("TASK_TOAST", ToastTask::class.java)
        registerTask("TASK_UPDATE", UpdateTask::class.java)
        registerTask("TASK_OPEN_URL", OpenUrlTask::class.java)
    }
}
