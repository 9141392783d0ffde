package me.vd.lib.audio.player.ui

import android.content.Context
import android.view.View

/**
 * Opens [AudioActivity] when the view it is attached to is clicked.
 * @param context the context used to start the activity.
 */
class AudioActivityLauncher(private val context: Context) : View.OnClickListener {
    /**
     * Starts the activity with the stored context rather than the clicked view's context.
     */
    override fun onClick(view: View) {
        AudioActivity.start(context)
    }

}
