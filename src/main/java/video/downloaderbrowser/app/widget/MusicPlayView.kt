/*
 * Inflates a play-control layout and exposes two setters. One passes a progress value to the
 * circular progress view. The other switches the control icon to the play image.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import me.vd.lib.ui.widget.CircleProgressView

import video.downloaderbrowser.app.R

class MusicPlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(
    context!!, attrs, defStyleAttr
) {
    init {
        View.inflate(context, R.layout.view_play, this)
    }

    fun setProgress(progress: Int) {
        // The child is looked up by id on every call, and the value reaches CircleProgressView
        // unchanged, with no range check here.
        findViewById<CircleProgressView>(R.id.circleProgressView).progress = progress
    }

    fun showPlayIcon() {
        // Nothing in this class sets any other icon, so the play image stays until outside code
        // replaces it.
        findViewById<ImageView>(R.id.ivPlayController).setImageResource(R.mipmap.icon_music_play_card_play)
    }
}
