/*
 * Forwards a row tap to the adapter's current listener with the index fixed at bind time, and does
 * nothing when no listener is set.
 */
package video.downloaderbrowser.app.widget.dialog.website

import android.view.View

internal class WebsiteClickListener(private val adapter: WebsiteAdapter, private val index: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.listener?.onWebsiteClick(index)
    }

}
