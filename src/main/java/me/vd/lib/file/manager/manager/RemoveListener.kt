/*
 * Callback pair that reports whether a removal succeeded or failed.
 */
package me.vd.lib.file.manager.manager

interface RemoveListener {
    fun onRemoveSuccess()
    fun onRemoveFailed()
}
