/*
 * Contract for running tasks directly or from a task-route link.
 */
package me.vd.android.lib_router.task

interface ITask {
    fun start(task: BaseTask?)
    fun start(taskUrl: String?)
    fun injectPool(taskPools: TaskPool)
}
