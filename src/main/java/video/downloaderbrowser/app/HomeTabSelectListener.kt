/*
 * Forwards every tab index from HomeTabLayout straight to the activity's onTabSelected.
 */
package video.downloaderbrowser.app

import video.downloaderbrowser.app.widget.HomeTabLayout

class HomeTabSelectListener(private val activity: MainActivity) : HomeTabLayout.OnTabChangeListener {
    override fun onTabChanged(index: Int) {
        activity.onTabSelected(index)
    }
}
