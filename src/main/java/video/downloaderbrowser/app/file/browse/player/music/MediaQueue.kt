/*
 * Copies AudioModel entries into the audio player's shared MusicLibrary, which MusicPlayerHelper
 * clears and refills before starting playback.
 */
package video.downloaderbrowser.app.file.browse.player.music

import me.vd.lib.audio.player.service.music.MusicData
import me.vd.lib.audio.player.service.music.MusicLibrary
import me.vd.lib.file.manager.model.file.AudioModel

object MediaQueue {

    @JvmStatic
    fun addToQueue(audio: AudioModel) {
        // Both mediaId and mediaLocalPath must be non-null; if either is missing, the call throws
        // before anything is added.
        val id = audio.mediaId!!
        val name = audio.mediaName
        val album = audio.mediaAlbum
        val albumId = audio.mediaAlbum
        val albumName = audio.mediaAlbum
        val time = audio.audioPlayTime
        val path = audio.mediaLocalPath!!
        MusicLibrary.add(MusicData(id, name, albumId, album, albumName, time, path, ""))
    }

    fun clearQueue() {
        MusicLibrary.clear()
    }

}
