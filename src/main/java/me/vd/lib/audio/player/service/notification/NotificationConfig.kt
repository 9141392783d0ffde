/*
 * Process-wide settings that NotificationHelper reads on every build, so a change shows in the
 * next notification it builds.
 */
package me.vd.lib.audio.player.service.notification

import me.vd.lib.audio.player.R

/**
 * Channel and icons of the playback notification; the app may set them through
 * AudioPlayerLauncher.setNotificationChannelInfo. A large icon of 0 means none.
 */
object NotificationConfig {
    var channelId: String = "lib_audio_player_playback"
    var smallIcon: Int = R.drawable.ic_play_arrow_white_24dp
    var largeIcon: Int = 0
}
