/*
 * WebView whose upward scroll check can be forced true through a public flag, logging the
 * underlying result on each call.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import me.vd.lib.log.glog.GLog

class MyWebView(context: Context?, attrs: AttributeSet?): WebView(context, attrs) {
    var canScrollVer = false

    // Scrolling up is also allowed when canScrollVer is set
    override fun canScrollVertically(direction: Int): Boolean {
        val original = super.canScrollVertically(direction)
        GLog.d("mywebview canScrollVertically result = $original")
        // Direction -1 asks about scrolling up; other directions return the WebView's own answer
        // unchanged.
        return if (direction == -1) original || canScrollVer else original
    }
}
