/*
 * Models an outcome as data, an exception or loading; Error and Loading use Nothing so they fit
 * any Result type.
 */
package me.vd.lib.browser.model.repository

sealed class Result<out R> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            // Loading is one shared object, so it is matched by value rather than by is.
            Loading -> "Loading"
        }
    }
}
/**
 * `true` if [Result] is of type [Success] & holds non-null [Success.data].
 */
val Result<*>.succeeded
    get() = this is Result.Success && data != null
