/*
 * Confirming the update dialog calls the activity's startMarket.
 */
package video.downloaderbrowser.app

import video.downloaderbrowser.app.update.UpdateDialogHelper

class VersionDialogCallback(private val activity: MainActivity) : UpdateDialogHelper.Callback {
    override fun onConfirm() {
        activity.startMarket()
    }
}
