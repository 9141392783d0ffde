/*
 * Wraps one nullable Advertisement as an immutable data class value.
 */
package video.downloaderbrowser.app.model.home

import video.downloaderbrowser.app.model.vo.Advertisement

data class HomeAdModel(
    val ad: Advertisement?
)
