/*
 * Always answers false, so ListDividerDecoration never hides a row's divider because of this
 * provider.
 */
package video.downloaderbrowser.app.util

import androidx.recyclerview.widget.RecyclerView

/** Which rows of a list get a divider under them: all of them. */
class DividerOptionsProvider {
    fun shouldHideDivider(position: Int, parent: RecyclerView): Boolean = false
}
