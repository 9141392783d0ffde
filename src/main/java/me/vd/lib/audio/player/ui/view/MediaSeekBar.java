/*
 * A seek bar that follows a media session. A controller callback sets the maximum from the track
 * duration and, while playing, runs a linear ValueAnimator from the current position to the end
 * instead of polling. Touch events pass through an internal listener that forwards them to the
 * caller's listener; a drag stops the animation, and on release the bar starts playback if needed
 * and seeks the controller.
 */
package me.vd.lib.audio.player.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A {@link SeekBar} that uses {@link ValueAnimator} to animate the progress smoothly
 */
public class MediaSeekBar extends AppCompatSeekBar {
    private SeekBar.OnSeekBarChangeListener userListener;
    private boolean userTracking = false;
    public MediaControllerCompat mediaController;

    public MediaSeekBar(Context context) {
        super(context);
        // The internal listener is installed through super because the overridden setter only
        // stores the caller's listener.
        super.setOnSeekBarChangeListener(internalListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(internalListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(internalListener);
    }

    @Override
    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.userListener = listener;
    }

    public ControllerCallback controllerCallback;
    public ValueAnimator progressAnimator;

    /**
     * Passing null unregisters the callback from the previous controller. A new controller gets
     * its current metadata at once and its playback state 300 ms later, posted on a Handler for
     * the calling thread, which needs a Looper.
     */
    public void setMediaController(@Nullable final MediaControllerCompat controller) {
        if (controller != null) {
            controllerCallback = new ControllerCallback();
            controller.registerCallback(controllerCallback);
        } else {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
                controllerCallback = null;
            }
        }

        if (controllerCallback != null && controller != null) {
            controllerCallback.onMetadataChanged(controller.getMetadata());
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Skips the update if setMediaController(null) cleared the callback during the
                    // delay.
                    if (null != controllerCallback) {
                        controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
                    }
                }
            }, 300);
        }

        this.mediaController = controller;
    }

    private SeekBar.OnSeekBarChangeListener internalListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (userListener != null)
                userListener.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            if (userListener != null)
                userListener.onStartTrackingTouch(seekBar);
            userTracking = true;
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            if (userListener != null)
                userListener.onStopTrackingTouch(seekBar);

            if (mediaController != null) {
                PlaybackStateCompat stateCompat = mediaController.getPlaybackState();
                // Releasing the thumb resumes playback when there is no state or it is paused or
                // stopped, before seeking, so a drag also acts as play.
                if (null == stateCompat || PlaybackStateCompat.STATE_PAUSED == stateCompat.getState() || PlaybackStateCompat.STATE_STOPPED == stateCompat.getState()) {
                    mediaController.getTransportControls().play();
                }
                mediaController.getTransportControls().seekTo(getProgress());
            }
            userTracking = false;
        }
    };

    public final class ControllerCallback extends MediaControllerCompat.Callback implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public final void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Any running animation is dropped first, so only one animator drives the progress.
            if (null != progressAnimator) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
            int progress = state != null ? (int) state.getPosition() : 0;
            setProgress(progress);
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // Milliseconds left divided by speed gives the real-time duration: max 200000,
                // position 50000 and speed 2.0 give a 75000 ms animation from 50000 to 200000.
                int timeToEnd = (int) ((getMax() - progress) / state.getPlaybackSpeed());
                // At or past the end no animation runs, and the bar stays at the reported
                // position.
                if (timeToEnd > 0) {
                    progressAnimator = ValueAnimator
                            .ofInt(progress, getMax())
                            .setDuration(timeToEnd);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.addUpdateListener(this);
                    progressAnimator.start();
                }
            }
        }

        @Override
        public final void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            // The duration in milliseconds becomes the max, and null metadata gives 0; progress is
            // reset first.
            int duration = metadata != null ? (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
            setProgress(0);
            setMax(duration);
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            // A drag cancels the animation so it does not move the thumb under the user's finger;
            // the next playback state starts a new one.
            if (userTracking) {
                animation.cancel();
                return;
            }
            int animatedValue = (int) animation.getAnimatedValue();
            setProgress(animatedValue);
        }
    }
}
