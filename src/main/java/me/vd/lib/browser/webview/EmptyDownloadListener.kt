/*
 * Download start listener that does nothing, for use when no reaction is wanted.
 */
package me.vd.lib.browser.webview

import me.vd.lib.browser.download.BrowserDownloadHelper

/**
 * 默认空下载监听器
 */
class EmptyDownloadListener : BrowserDownloadHelper.OnStartDownloadListener {

    override fun onStartDownload() {
    }

}
