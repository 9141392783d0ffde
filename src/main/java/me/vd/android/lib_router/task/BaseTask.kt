/*
 * Router task base; TaskImpl creates subclasses through a constructor taking TaskParam.
 */
package me.vd.android.lib_router.task

abstract class BaseTask(val params: TaskParam) {
    fun getTaskParams(): TaskParam {
        return this.params;
    }

    abstract fun execute()
}
