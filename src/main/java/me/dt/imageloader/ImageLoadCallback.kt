/*
 * Receives a load's result; onLoadFailed is optional, since it defaults to doing nothing.
 */
package me.dt.imageloader

interface ImageLoadCallback<T> {
    fun onLoadSuccess(resource: T?)

    fun onLoadFailed(e: Exception) {}
}
