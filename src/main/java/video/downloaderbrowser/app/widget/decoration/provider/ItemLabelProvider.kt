/*
 * DividerDecoration compares these labels between neighbouring positions to find where each group
 * starts.
 */
package video.downloaderbrowser.app.widget.decoration.provider

/** The group label (e.g. the date) of the item at a list position. */
interface ItemLabelProvider {
    fun getLabel(position: Int): String
}
