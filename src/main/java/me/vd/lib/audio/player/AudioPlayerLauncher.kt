package me.vd.lib.audio.player

import android.content.Context
import me.vd.lib.audio.player.service.music.MusicData
import me.vd.lib.audio.player.service.music.MusicLibrary
import me.vd.lib.audio.player.service.notification.NotificationConfig
import me.vd.lib.audio.player.ui.AudioActivity

object AudioPlayerLauncher {
    const val KEY_INDEX = "index"
    const val ACTION_INDEX = "playIndex"

    /**
     * Set audio information to the queue and auto play a selected audio.
     * @param context current context of calling activity or service.
     * @param musicData List of [MusicData] will be load into the queue.
     * @param startIndex the audio at startIndex to be auto played.
     */
    fun startFillAudioPlayerLibraryAutoPlayWithStartIndex(context: Context, musicData: List<MusicData>, startIndex: Int) {
        //Fill audio player library with data
        for (musicItem in musicData) {
            // Items are appended to whatever MusicLibrary already holds; nothing is cleared first,
            // so calling twice queues duplicates.
            MusicLibrary.add(musicItem)
        }

        // Runs only after every item is added, so startIndex refers to a position in the filled
        // queue, offset by any items queued earlier.
        startAudioPlayerLibraryIndexAfterDataReady(context, startIndex)
    }

    /**
     * Set audio information to the queue and user can tap to play a queued audio.
     * @param musicData List of [MusicData] will be load into the queue.
     */
    fun startFillAudioPlayerLibraryQueueReadyForPlay(musicData: List<MusicData>) {
        //Fill audio player library with data
        for (musicItem in musicData) {
            // Appends without clearing, the same as the auto-play path; playback is left for the
            // user to start.
            MusicLibrary.add(musicItem)
        }
    }

    /**
     * Start player after audio queue was loaded with all audio information
     * @param context current context of calling activity or service.
     * @param startIndex The index of audio that user want to start
     */
    fun startAudioPlayerLibraryIndexAfterDataReady(context: Context, startIndex: Int) {
        // startIndex is passed through unchecked; an empty queue or an out-of-range value reaches
        // AudioActivity as is.
        AudioActivity.start(context, startIndex)
    }

    /**
     * Set channelId for notification update from app
     *
     * @param channelId a string for channelId of notification
     * @param smallIconResId the icon for smallIconResId on notification bar, ignored unless positive
     * @param largeIconResId the large icon of the notification, ignored unless positive
     */
    fun setNotificationChannelInfo(channelId: String, smallIconResId: Int, largeIconResId: Int) {
        // channelId is always replaced, while each icon keeps its previous value when its id is
        // zero or negative.
        NotificationConfig.channelId = channelId
        if (smallIconResId > 0) NotificationConfig.smallIcon = smallIconResId
        if (largeIconResId > 0) NotificationConfig.largeIcon = largeIconResId
    }
}
