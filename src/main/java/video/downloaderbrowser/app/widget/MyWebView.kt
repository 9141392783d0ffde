/*
 * A WebView whose upward scroll check can be forced to true by a public flag, with the platform's
 * answer logged on every query.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import me.vd.lib.log.glog.GLog

class MyWebView(context: Context, attrs: AttributeSet?) :
    WebView(context, attrs) {

    /**
     * Defaults to false, which leaves both directions at the platform's answer.
     */
    var canScrollVer = false
    override fun canScrollVertically(direction: Int): Boolean {
        var canScroll = super.canScrollVertically(direction)
        // The log shows the platform result from before the override, so it can differ from the
        // value returned.
        GLog.d("mywebview canScrollVertically result = ${canScroll}")

        // 向上方向（direction == -1）时，canScrollVer 为 true 就总是报告可以滚动
        if (direction == -1) {
            canScroll = canScroll || canScrollVer;
        }

        return canScroll;
    }
}
