// The views of layout view_music_player by id, as the Kotlin Android Extensions plugin gave them
// (the plugin no longer exists).
package kotlinx.android.synthetic.main.view_music_player.view

import android.view.View
import android.widget.TextView
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.widget.MusicPlayView

/**
 * Extensions on any View: each read searches that view and its descendants, so call them on the
 * inflated view_music_player root or an ancestor, and the lookup repeats on every access.
 */
val View.musicPlayView: MusicPlayView get() = findViewById(R.id.musicPlayView)
val View.tvAudioName: TextView get() = findViewById(R.id.tvAudioName)
val View.ivAudioPre: View get() = findViewById(R.id.ivAudioPre)
val View.ivAudioClose: View get() = findViewById(R.id.ivAudioClose)
val View.ivAudioNext: View get() = findViewById(R.id.ivAudioNext)
