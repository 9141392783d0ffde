/*
 * Callback that reports a result or an error code with a message.
 */
package me.vd.lib.site.center.api

interface ResultCallback<T> {

    fun onSuccess(t: T)

    fun onError(errorCode: Int, errorMsg: String?)
}
