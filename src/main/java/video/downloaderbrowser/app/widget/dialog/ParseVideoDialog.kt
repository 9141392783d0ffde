/*
 * A bottom dialog whose content only sets its title view to the stored text.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import video.downloaderbrowser.app.R

class ParseVideoDialog: BottomFragmentDailog() {
    private var titleView:TextView?=null
    private var text = ""
    override fun createContentView(): View {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_parse_video , null)
        // This id comes from the other package's R class, and the lookup must find it in this
        // layout or the !! below throws.
        titleView = root.findViewById(vid.videodownloader.free.R.id.tvDialogTitle)
        titleView!!.setText(text)
        return root
    }


}
