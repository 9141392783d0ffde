/*
 * Generic mutable holder for an optional template string and optional typed data.
 */
package video.downloaderbrowser.app.model

data class BaseHolderData<T>(var template: String? = null, var data: T? = null)
