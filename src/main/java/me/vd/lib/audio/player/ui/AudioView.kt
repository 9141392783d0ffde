/*
 * A compact player bar that inflates a small layout with previous, next, play/pause and close
 * buttons, plus a title and album art. It updates itself through a media controller callback and
 * sends button presses to the controller's transport controls. MediaBrowserController connects to
 * MusicService, loads the browsed children into the controller's queue and then prepares playback.
 * The bar learns about playback only after a controller is assigned, because the setter is what
 * registers the callback. Album art shows only when an AlbumArtLoader is also assigned.
 */
package me.vd.lib.audio.player.ui

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import me.vd.lib.audio.player.R
import me.vd.lib.audio.player.client.MediaBrowserHelper
import me.vd.lib.audio.player.service.MusicService
import me.vd.lib.audio.player.ui.adapter.loader.AlbumArtLoader

class AudioView : FrameLayout, View.OnClickListener {
    /**
     * Assigning a non-null controller registers this view's callback on it. Assigning null just
     * clears the field and registers nothing.
     */
    var mediaBrowserController: MediaBrowserController? = null
        set(value) {
            field = value
            value?.registerCallback(mediaBrowserListener)
        }
    var albumArtLoader: AlbumArtLoader? = null
    /**
     * Cached from the last playback state so the play button knows whether to pause or play.
     */
    private var isPlaying = false

    private val mediaBrowserListener = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state and every state other than STATE_PLAYING, such as paused or buffering,
            // count as not playing.
            isPlaying = state != null && state.state == PlaybackStateCompat.STATE_PLAYING
            updateControls(isPlaying)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata == null) return
            // An empty or missing title keeps the text already shown.
            val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) as CharSequence?
            if (!TextUtils.isEmpty(title)) findViewById<TextView>(R.id.tvAudioName).text = title
            // Metadata without a media id skips the album art load.
            val mediaId: String? = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            if (mediaId != null) loadAlbumArt(mediaId, findViewById<ImageView>(R.id.album_art))
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The other two constructors chain here. The layout must contain all four button ids, because
     * each lookup result is used directly.
     */
    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.lib_audio_player_activity_tiny, this)
        findViewById<ImageView>(R.id.ivAudioLast).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioNext).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioPlay).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioClose).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val id: Int = v.id
        if (id == R.id.ivAudioPlay) {
            if (isPlaying) {
                mediaBrowserController?.getTransportControls()?.pause()
            } else {
                mediaBrowserController?.getTransportControls()?.play()
            }
        } else if (id == R.id.ivAudioClose) {
            // The close button starts the exit animation, whose listener sets this view to GONE
            // when it ends. It then stops playback and calls onStop on the controller.
            val animation = AnimationUtils.loadAnimation(context, R.anim.lib_audio_player_music_out)
            animation.setAnimationListener(HideOnAnimationEnd(this))
            startAnimation(animation)
            mediaBrowserController?.getTransportControls()?.stop()
            mediaBrowserController?.onStop()
        } else if (id == R.id.ivAudioNext) {
            mediaBrowserController?.getTransportControls()?.skipToNext()
        } else if (id == R.id.ivAudioLast) {
            mediaBrowserController?.getTransportControls()?.skipToPrevious()
        }
    }

    /**
     * While playing, the view is forced visible. Otherwise only the icon changes, so a closed view
     * stays hidden until playback starts again.
     */
    private fun updateControls(isPlaying: Boolean) {
        if (isPlaying) {
            visibility = VISIBLE
            findViewById<ImageView>(R.id.ivAudioPlay).setImageResource(R.drawable.ic_pause_white_24dp)
        } else {
            findViewById<ImageView>(R.id.ivAudioPlay).setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    private fun loadAlbumArt(mediaId: String, albumView: ImageView) {
        // With no loader assigned, no art is loaded.
        albumArtLoader?.loadArt(mediaId, albumView)
    }

    class MediaBrowserController(context: Context) : MediaBrowserHelper(context, MusicService::class.java) {
        /**
         * Set true in onConnected and false in onDisconnected. It gates onChildrenLoaded.
         */
        private var connected = false

        override fun onConnected(mediaController: MediaControllerCompat) {
            connected = true
        }

        override fun onDisconnected() {
            super.onDisconnected()
            connected = false
        }

        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            // Children loaded before a connection are ignored. With three loaded children, three
            // items are queued and then one prepare call follows.
            if (!connected) return
            val mediaController: MediaControllerCompat = getMediaController()
            // Hand every loaded item to the media controller.
            for (item in children) {
                mediaController.addQueueItem(item.description)
            }
            mediaController.transportControls.prepare()
        }
    }
}
