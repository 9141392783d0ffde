/*
 * Callback that receives a parsed result of type T, or an error code and message.
 */
package me.vd.lib.browser.videoparse.urlparsor

interface ParseCallback<T> {

    /**
     * The body is empty by default, so implementers only have to override onSuccess.
     */
    fun onError(errorCode: Int, errorMsg: String = "") {}

    fun onSuccess(result: T)

    class ParseCallbackHelper {
        companion object {
            @JvmStatic
            fun <T> onError(callback: ParseCallback<T>, errorCode: Int, errorMsg: String? = "") {

            }
        }
    }
}
