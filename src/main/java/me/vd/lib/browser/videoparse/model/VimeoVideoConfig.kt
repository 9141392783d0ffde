/*
 * Each Progressive holds one mp4 rendition's url, mime, fps and quality label; url is the only
 * nullable field, so readers must check it.
 */
package me.vd.lib.browser.videoparse.model

/**
 * The JSON of player.vimeo.com/video/<id>/config, as far as the parsers read it: the progressive
 * (single-file mp4) downloads under request.files.progressive.
 */
class VimeoVideoConfig(val request: Request) {

    class Request(val files: Files)

    class Files(val progressive: MutableList<Progressive>)

    class Progressive(val url: String?, val mime: String, val fps: Int, val quality: String)
}
