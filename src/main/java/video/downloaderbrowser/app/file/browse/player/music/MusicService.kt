/*
 * Keeps audio playback in a foreground service with a custom notification that mirrors and
 * controls MusicPlayer. onStartCommand takes audio focus, registers a receiver for the four
 * notification actions, shows the notification and subscribes playerListener. Each player event
 * then rebuilds the notification, and onStopped stops the service. Notification buttons fire
 * broadcasts that musicBroadcast maps to previous, next, play/pause or a full close, and onDestroy
 * undoes the registration, foreground state, listener and focus in turn.
 */
package video.downloaderbrowser.app.file.browse.player.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.R

class MusicService: Service() {

    companion object {

    }

    /**
     * Obtained in onStartCommand and reused by playerListener to request focus again when playback
     * starts.
     */
    private var audioManager: AudioManager? = null
    /**
     * Recreated on each showNotification call, so it only holds the views of the latest
     * notification.
     */
    private var notificationViews: RemoteViews? = null
    private val channelId = "me.vd.master.music_service"
    private val channelName = "music_service"
    private val musicPlayer = MusicPlayer.getInstance()
    private val focusListener = FocusListener
    private val musicBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a null action ends the handler without doing anything.
            intent?.also nullIntent@{
                when (it.action ?: return@nullIntent) {
                    "ACTION_PRE" -> MusicPlayer.getInstance().previous()
                    "ACTION_NEXT" -> MusicPlayer.getInstance().next()
                    "ACTION_PLAY" -> {
                        if (MusicPlayer.getInstance().isPlaying()) {
                            MusicPlayer.getInstance().pause()
                        } else {
                            MusicPlayer.getInstance().play()
                        }
                    }
                    "ACTION_CLOSE" -> {
                        // Close tears the player down completely: after release the MediaPlayer
                        // cannot be reused, and prepared is set to false to match.
                        MusicPlayer.getInstance().also {
                            it.pause()
                            it.mediaPlayer.reset()
                            it.mediaPlayer.release()
                            it.prepared = false
                            // Listeners are notified before the list is cleared, so each one still
                            // receives the stop, including playerListener, whose onStopped stops
                            // this service.
                            it.listeners.forEach { l ->
                                l.onStopped()
                            }
                            it.listeners.clear()
                        }
                    }
                }
            }
        }
    }
    private val playerListener = object : MusicPlayer.Listener {
        override fun onStarted() {
            showNotification()
            // Focus is requested again on every start, because FocusListener only pauses, and a
            // paused track can be restarted after another app took focus.
            audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        override fun onPaused() {
            showNotification()
        }

        override fun onCompleted() {
            showNotification()
        }

        override fun onStopped() {
            stopSelf()
        }

        override fun onProgress(progress: Long) {

        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_PRE")
        intentFilter.addAction("ACTION_PLAY")
        intentFilter.addAction("ACTION_CLOSE")
        intentFilter.addAction("ACTION_NEXT")
        // Only this app's notification buttons send these actions, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(musicBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(musicBroadcast, intentFilter)
        }
        // The notification is shown before the listener is added, so startForeground runs on the
        // first command even if no player event follows, as a service started with
        // startForegroundService requires.
        showNotification()
        musicPlayer.addListener(this.playerListener)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun showNotification() {
        // Builds a fresh RemoteViews on each call and wires its buttons and text. Both branches
        // call startForeground with the same id, so each call replaces the one visible
        // notification.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationViews = RemoteViews(packageName, R.layout.notification_music)
        bindNotificationActions()
        updateNotificationContent()
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Tapping the notification body opens MainActivity in a new task; FLAG_CANCEL_CURRENT
        // drops the previous PendingIntent before a new one is made.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(this, channelId)
                .setCustomContentView(notificationViews)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build()
            // Low importance, with lights and vibration turned off, keeps the frequent
            // notification rebuilds quiet.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
            startForeground(2624, notification)
        } else {
            // Android versions before O have no channels, so the ongoing, low-priority behaviour
            // is set through the older Notification fields.
            val notification = Notification.Builder(this).build()
            notification.contentView = notificationViews
            notification.flags = Notification.FLAG_ONGOING_EVENT
            notification.icon = R.mipmap.ic_launcher
            notification.priority = Notification.PRIORITY_LOW
            notification.vibrate = null
            notification.defaults = Notification.FLAG_ONLY_ALERT_ONCE
            notification.contentIntent = pendingIntent
            startForeground(2624, notification)
        }
    }

    private fun bindNotificationActions() {
        // All four intents share request code 0; they remain distinct PendingIntents because their
        // Intent actions differ.
        val pendingPre = PendingIntent.getBroadcast(this, 0, Intent("ACTION_PRE"), PendingIntent.FLAG_IMMUTABLE)
        val pendingPlay = PendingIntent.getBroadcast(this, 0, Intent("ACTION_PLAY"), PendingIntent.FLAG_IMMUTABLE)
        val pendingNext = PendingIntent.getBroadcast(this, 0, Intent("ACTION_NEXT"), PendingIntent.FLAG_IMMUTABLE)
        val pendingClose = PendingIntent.getBroadcast(this, 0, Intent("ACTION_CLOSE"), PendingIntent.FLAG_IMMUTABLE)

        notificationViews?.setOnClickPendingIntent(R.id.ivAudioPlay, pendingPlay)
        notificationViews?.setOnClickPendingIntent(R.id.ivAudioNext, pendingNext)
        notificationViews?.setOnClickPendingIntent(R.id.ivAudioPre, pendingPre)
        notificationViews?.setOnClickPendingIntent(R.id.ivAudioClose, pendingClose)
    }

    private fun updateNotificationContent() {
        // Without a current track, the name text and play icon keep the layout's defaults, though
        // the buttons are already bound.
        val data = musicPlayer.currentAudio ?: return
        notificationViews?.setTextViewText(R.id.tvAudioName, data.mediaName)
        // The button shows the pause icon while playing and the play icon otherwise, matching the
        // action a tap will take.
        if (MusicPlayer.getInstance().isPlaying()) {
            notificationViews?.setImageViewResource(R.id.ivAudioPlay, R.mipmap.icon_music_play_card_pause)
        } else {
            notificationViews?.setImageViewResource(R.id.ivAudioPlay, R.mipmap.icon_music_play_card_play)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown mirrors onStartCommand: it unregisters the receiver, removes the foreground
        // notification, drops the player listener and then abandons audio focus.
        unregisterReceiver(musicBroadcast)
        stopForeground(true)
        musicPlayer.removeListener(playerListener)
        audioManager?.abandonAudioFocus(focusListener)
    }

    /**
     * A single shared instance, so the same listener object reaches both requestAudioFocus and
     * abandonAudioFocus; only a permanent loss pauses the player.
     */
    private object FocusListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> MusicPlayer.getInstance().pause()
            }
        }
    }

}
