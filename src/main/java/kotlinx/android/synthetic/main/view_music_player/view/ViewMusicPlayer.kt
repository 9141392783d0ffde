// Stands in for the views the kotlin-android-extensions plugin generated for the layout
// view_music_player (no compiler plugin here): each is looked up in the view by its id.
package kotlinx.android.synthetic.main.view_music_player.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.widget.MusicPlayView

val View.musicPlayView: MusicPlayView get() = findViewById(R.id.musicPlayView)
val View.tvAudioName: TextView get() = findViewById(R.id.tvAudioName)
val View.ivAudioPre: ImageView get() = findViewById(R.id.ivAudioPre)
val View.ivAudioNext: ImageView get() = findViewById(R.id.ivAudioNext)
val View.ivAudioClose: ImageView get() = findViewById(R.id.ivAudioClose)
val View.ivPlayController: ImageView get() = findViewById(R.id.ivPlayController)
