/*
 * Name-to-task-class registry filled by subclasses in registerTasks; a repeated name keeps the
 * last class registered.
 */
package me.vd.android.lib_router.task

abstract class TaskPool {
    var mTaskMap = HashMap<String, Class<out BaseTask>>()

    abstract fun registerTasks()

    protected fun registerTask(taskName: String, taskClass: Class<out BaseTask>) {
        mTaskMap[taskName] = taskClass
    }

    fun getTaskClass(taskName: String): Class<out BaseTask>? {
        return mTaskMap[taskName]
    }
}
