/*
 * Runs tasks that are either passed in directly or resolved from a link. For a link, its params
 * are copied into a TaskParam, its router name picks a class from the injected pool, and that
 * class is built by reflection and executed synchronously on the calling thread. injectPool must
 * run first.
 */
package me.vd.android.lib_router.task

import kotlin.LazyThreadSafetyMode
import me.vd.android.lib_router.VDUrl

class TaskImpl :
    ITask {

    companion object {
        val INSTANCE: TaskImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            return@lazy TaskImpl()
        }
    }

    var taskPool: TaskPool? = null

    override fun injectPool(taskPools: TaskPool) {
        taskPools.registerTasks()
        taskPool = taskPools
    }

    override fun start(task: BaseTask?) {
        task?.execute()
    }

    override fun start(taskUrl: String?) {
        if (taskUrl == null || taskUrl.isEmpty()) {
            return
        }
        val url = VDUrl(taskUrl)
        if (!url.isTaskRouter) {
            return
        }
        val taskParam = TaskParam()
        for (param in url.params) {
            taskParam.inParams.putString(param.key, param.value)
        }

        val baseTask: BaseTask = findTask(url.routerName, taskParam) ?: return
        start(task = baseTask)
    }

    private fun findTask(taskName: String, taskParam: TaskParam): BaseTask? {
        // Without injectPool there is no pool, so nothing runs.
        val taskPool = this.taskPool ?: return null
        for (iterator in taskPool.mTaskMap) {
            if (iterator.key == taskName) {
                // Needs a constructor with exactly one TaskParam argument; otherwise
                // getConstructor throws NoSuchMethodException.
                return iterator.value.getConstructor(TaskParam::class.java).newInstance(taskParam)
            }
        }
        return null
    }
}
