/*
 * Turns the service's current metadata and playback state into a notification on demand; the
 * caller posts it. The four actions are built once in the constructor and reused, each a pending
 * intent that delivers a media-button event for one PlaybackStateCompat action. The last helper
 * constructed is kept statically, so release can cancel the notification without a reference to
 * the service. The channel is created lazily on the first build.
 */
package me.vd.lib.audio.player.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.service.MusicService;
import me.vd.lib.audio.player.ui.AudioActivity;

/**
 * Builds the media-style playback notification: title and artist of the current track,
 * previous / play-pause / next actions sent to the session as media buttons, a tap opens
 * {@link AudioActivity} and dismissing it stops playback.
 */
public class NotificationHelper {

    /** The id MusicService posts the notification under. */
    private static final int NOTIFICATION_ID = 412;
    /**
     * Set by every constructor call, so release cancels through the newest helper; cleared by
     * release.
     */
    private static NotificationHelper instance;

    private final MusicService service;
    public final NotificationManager notificationManager;
    private final NotificationCompat.Action playAction;
    private final NotificationCompat.Action pauseAction;
    private final NotificationCompat.Action nextAction;
    private final NotificationCompat.Action prevAction;

    public NotificationHelper(MusicService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        playAction = action(R.drawable.ic_play_arrow_white_24dp, R.string.lib_audio_player_play, PlaybackStateCompat.ACTION_PLAY);
        pauseAction = action(R.drawable.ic_pause_white_24dp, R.string.lib_audio_player_pause, PlaybackStateCompat.ACTION_PAUSE);
        nextAction = action(R.drawable.ic_skip_next_white_24dp, R.string.lib_audio_player_next, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        prevAction = action(R.drawable.ic_skip_previous_white_24dp, R.string.lib_audio_player_previous, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        instance = this;
    }

    /**
     * The pending intent carries the media-button key event that matches the given
     * PlaybackStateCompat action.
     */
    private NotificationCompat.Action action(int icon, int title, long action) {
        return new NotificationCompat.Action(icon, service.getString(title),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, action));
    }

    /** Removes the notification left behind after pausing, once the service ends. */
    public static void release() {
        // Calling it again, or before any helper exists, does nothing because instance is null.
        if (instance != null) {
            instance.notificationManager.cancel(NOTIFICATION_ID);
            instance = null;
        }
    }

    public Notification buildNotification(MediaMetadataCompat current, PlaybackStateCompat state, MediaSessionCompat.Token token) {
        if (current == null || state == null) {
            // Nothing is shown without a track and a state; callers get null and must not post it.
            return null;
        }
        // Channels exist only from Android O; the check creates it once per channel id, at low
        // importance, so updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(NotificationConfig.INSTANCE.getChannelId()) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NotificationConfig.INSTANCE.getChannelId(),
                    service.getString(R.string.lib_audio_player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Only STATE_PLAYING offers pause; buffering, paused or stopped all show the play action.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        MediaDescriptionCompat description = current.getDescription();
        // One stop intent serves both the media style's cancel button and swiping the notification
        // away.
        PendingIntent stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across builds; a
        // mutability flag is required from Android 12.
        PendingIntent openIntent = PendingIntent.getActivity(service, 0, new Intent(service, AudioActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Compact view indexes 0, 1, 2 point at the actions in the order added below (previous,
        // play or pause, next), so reordering or removing an addAction must keep them valid.
        // setOnlyAlertOnce lets rebuilt notifications under the same id update silently.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NotificationConfig.INSTANCE.getChannelId())
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent))
                .setSmallIcon(NotificationConfig.INSTANCE.getSmallIcon())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setContentIntent(openIntent)
                .setDeleteIntent(stopIntent)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(prevAction)
                .addAction(isPlaying ? pauseAction : playAction)
                .addAction(nextAction);
        // Decoded from resources again on every build.
        if (NotificationConfig.INSTANCE.getLargeIcon() > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), NotificationConfig.INSTANCE.getLargeIcon()));
        }
        return builder.build();
    }
}
