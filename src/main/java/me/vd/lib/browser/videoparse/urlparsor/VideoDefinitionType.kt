/*
 * Video quality levels, each paired with a resolution label string.
 */
package me.vd.lib.browser.videoparse.urlparsor

enum class VideoDefinitionType (val definitionTypeName: String) {
    LOW("240p"),
    NORMAL("480P"),
    MEDIUM("720p"),
    HIGH("720P")
}
