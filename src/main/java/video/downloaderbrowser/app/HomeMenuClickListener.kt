/*
 * Each click builds a new HomeMenuDialog and shows it through the activity's support fragment
 * manager under the tag "home circle menu".
 */
package video.downloaderbrowser.app

import android.view.View

import video.downloaderbrowser.app.widget.dialog.HomeMenuDialog

internal class HomeMenuClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tagDialog = HomeMenuDialog(activity)
        tagDialog.show(activity.supportFragmentManager, "home circle menu")
    }
}
