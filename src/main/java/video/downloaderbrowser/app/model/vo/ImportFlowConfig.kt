/*
 * Settings for an import flow: by default it is enabled, shows no ad and has an empty URL.
 */
package video.downloaderbrowser.app.model.vo

data class ImportFlowConfig(
    val showAd: Boolean = false,
    val isEnable: Boolean = true,
    val url: String? = "",
)
