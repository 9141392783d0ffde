/*
 * Plays a playlist of AudioModel entries through one shared MediaPlayer held by a lazily created
 * singleton. play() on an unprepared player routes to loadCurrent(), which resets the player, sets
 * the current entry's path, prepares it synchronously and then calls play() again to start it.
 * next() and previous() move the index with wrap-around and reload, and completion of a track
 * notifies listeners and advances, so the playlist loops. While audio plays, a PeriodicTimer
 * reports percent progress, and every state change is sent to each registered Listener.
 */
package video.downloaderbrowser.app.file.browse.player.music

import android.media.AudioManager
import android.media.MediaPlayer
import java.io.IOException
import me.vd.lib.file.manager.model.file.AudioModel
import video.downloaderbrowser.app.timer.PeriodicTimer

class MusicPlayer : MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    companion object {
        /**
         * Created on first access under a lock, so concurrent first callers get the same instance;
         * getInstance() returns the same object.
         */
        @get:JvmName("instance") val instance: MusicPlayer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MusicPlayer() }

        fun getInstance() = instance
    }

    /**
     * Replaced whenever initPlayer runs, and the previous player is released, so a reference to it
     * kept elsewhere points to a released player.
     */
    var mediaPlayer = MediaPlayer()
    private var playlist = ArrayList<AudioModel>()
    /**
     * Gates every call that needs a prepared player; it is set true only after prepare() succeeds
     * in loadCurrent and cleared on reset or failure.
     */
    internal var prepared = false
    private var currentIndex = 0
    val listeners = ArrayList<Listener>()

    interface Listener {
        fun onProgress(percent: Long)
        fun onStarted()
        fun onPaused()
        fun onStopped()
        fun onCompleted()
    }

    init {
        initPlayer()
    }

    /**
     * Registers this object as both completion and prepared listener on the new player, and clears
     * prepared because the new player has no data source yet.
     */
    private fun initPlayer() {
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnPreparedListener(this)

        prepared = false
    }

    /**
     * Returns null for an empty playlist or an index outside 0 until size.
     */
    private fun getCurrentPath(): String? {
        if (currentIndex >= 0 && currentIndex < playlist.size)
            return playlist[currentIndex].mediaLocalPath
        return null
    }

    fun play() {
        // When nothing is prepared, loadCurrent prepares the track and calls play() again, and
        // that second call takes the start branch below.
        if (!prepared) {
            loadCurrent()
            return
        }

        // The check keeps a second play() from restarting the timer or repeating onStarted.
        if (!mediaPlayer.isPlaying) {
            progressTimer.start(progressListener)
            mediaPlayer.start()

            for (listener in listeners) {
                listener.onStarted()
            }
        }
    }

    fun pause() {
        // When nothing is prepared or playing this is a no-op and no onPaused is sent.
        if (prepared && mediaPlayer.isPlaying) {
            progressTimer.stop()
            mediaPlayer.pause()

            for (listener in listeners) {
                listener.onPaused()
            }
        }
    }

    fun isPlaying(): Boolean {
        if (!prepared)
            return false
        return mediaPlayer.isPlaying
    }

    fun loadCurrent() {
        if (!prepared) {
            initPlayer()
        }
        // Stops the progress timer and sends onPaused when a track was playing, before reset()
        // discards it.
        pause()
        mediaPlayer.reset()
        prepared = false
        try {
            val currentPath = getCurrentPath()
            // An empty path or an out-of-range index returns with prepared false and no listener
            // event.
            if (currentPath.isNullOrBlank()) {
                return
            }
            mediaPlayer.setDataSource(getCurrentPath())
            // prepare() is the synchronous form, so this call blocks the caller until the source
            // is ready or throws.
            mediaPlayer.prepare()
            prepared = true
            play()
        } catch (e: IOException) {
            // Each of the four exceptions leaves prepared false and sends onStopped to listeners.
            onLoadFailed()
        } catch (e: IllegalArgumentException) {
            onLoadFailed()
        } catch (e: SecurityException) {
            onLoadFailed()
        } catch (e: IllegalStateException) {
            onLoadFailed()
        }
    }

    private fun onLoadFailed() {
        prepared = false
        for (listener in listeners) {
            listener.onStopped()
        }
    }

    fun next() {
        if (playlist.isEmpty())
            return
        // Wraps forward: with three entries, index 2 becomes 3 and is reset to 0.
        currentIndex++
        if (currentIndex < 0 || currentIndex >= playlist.size) {
            currentIndex = 0
        }
        loadCurrent()
    }

    fun previous() {
        if (playlist.isEmpty())
            return
        // Wraps backward: with three entries, index 0 becomes -1 and is set to size - 1, which is
        // 2.
        currentIndex--
        if (currentIndex < 0 || currentIndex >= playlist.size) {
            currentIndex = playlist.size - 1
        }
        loadCurrent()
    }

    fun addListener(musicListener: Listener) {
        listeners.add(musicListener)
    }

    fun removeListener(musicListener: Listener) {
        listeners.remove(musicListener)
    }

    private val progressTimer = PeriodicTimer(1000L)

    private val progressListener = object : PeriodicTimer.TickListener {
        override fun onTick() {
            if (isPlaying()) {
                // Integer percent, truncated: position 30000 of duration 120000 gives 3000000 /
                // 120000 = 25.
                val progress: Long = mediaPlayer.currentPosition * 100L / mediaPlayer.duration
                for (listener in listeners) {
                    listener.onProgress(progress)
                }
            }
        }
    }

    /**
     * Uses the same bounds check as getCurrentPath, so it is null for an empty playlist.
     */
    val currentAudio: AudioModel?
        get() {
            if (currentIndex >= 0 && currentIndex < playlist.size)
                return playlist[currentIndex]
            return null
        }

    override fun onPrepared(mp: MediaPlayer?) {
        for (listener in listeners) {
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Listeners get onCompleted before next() loads the following track; after the last entry,
        // next() wraps to the first.
        for (listener in listeners) {
            listener.onCompleted()
        }
        next()
    }
}
