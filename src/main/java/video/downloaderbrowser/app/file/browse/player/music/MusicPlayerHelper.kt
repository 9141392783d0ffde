/*
 * Starts the audio player on a chosen track after rebuilding its queue from MediaManager's full
 * audio list. start records the caller's page for getSourcePage and refills MediaQueue. It then
 * passes the track's position in that same list, so the queue order and the index stay aligned.
 */
package video.downloaderbrowser.app.file.browse.player.music

import android.content.Context
import me.vd.lib.audio.player.AudioPlayerLauncher
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.home.search.download.DownloadActivity

class MusicPlayerHelper {

    companion object {

        private var sourcePage = ""

        fun getSourcePage(): String {
            return sourcePage
        }

        fun start(context: Context, data: MediaModel) {
            sourcePage = if (context is MainActivity) {
                context.currentPageName()
            } else if (context is DownloadActivity) {
                "download_page"
            } else if (context is NewPrivateFolderActivity) {
                "private_folder_page"
            } else {
                ""
            }
            loadAudioQueue()
            AudioPlayerLauncher.startAudioPlayerLibraryIndexAfterDataReady(context,
                indexOf(MediaManager.getInstance().listAudio, data))
        }

        /**
         * Returns the position of the first element equal to data, or 0 when the list is empty or
         * has no match. For [a, b, c] and b it returns 1, and for an absent item playback starts
         * at a.
         */
        private fun indexOf(all: List<AudioModel>, data: MediaModel): Int {
            if (all.isEmpty()) return 0
            var i = 0
            for (dmData in all) {
                if (dmData == data) {
                    return i
                }
                i++
            }
            return 0
        }

        private fun loadAudioQueue() {
            // The queue is cleared first, so repeated starts do not append duplicate tracks behind
            // the old ones.
            MediaQueue.clearQueue()
            MediaManager.getInstance().listAudio.forEach { audioMode ->
                MediaQueue.addToQueue(audioMode)
            }
        }
    }

}
