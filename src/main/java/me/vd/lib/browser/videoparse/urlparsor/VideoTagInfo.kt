/*
 * Mutable video tag record; its strings start empty and tagHandler starts null until set.
 */
package me.vd.lib.browser.videoparse.urlparsor

class VideoTagInfo {
    var id: String = ""
    var owner: String = ""
    var coverUrl: String = ""
    var videoUrl: String = ""

    var tagHandler: VideoTagHandler? = null
}
