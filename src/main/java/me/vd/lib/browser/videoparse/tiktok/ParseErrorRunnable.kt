/*
 * Handles a failed parse. It logs the failure event through the handler, then shows a toast whose
 * text depends on whether the URL was entered by the user.
 */
package me.vd.lib.browser.videoparse.tiktok

import me.vd.lib.browser.R
import me.dt.util.toast.ToastUtils

class ParseErrorRunnable(private val handler: TikTokParseHandler, private val url: String) : Runnable {
    override fun run() {
        handler.eventParseFail(url)
        ToastUtils.showMsg(handler.getContext(), handler.getContext().getString(
            if (handler.isInputByUser()) R.string.watermark_parse_error else R.string.web_browser_parse_error
        ))
    }
}
