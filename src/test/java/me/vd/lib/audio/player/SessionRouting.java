/*
 * Robolectric shadows that join MediaController calls to a MediaSession's callback through static
 * fields that all three shadow classes share. The session shadow records the callback and flags
 * and pushes metadata to every controller built so far. The controller and transport-control
 * shadows read those fields or call straight into the stored callback. The state lives for the
 * whole JVM, so reset must run between tests, and a session must set its callback before any
 * controller command or transport call, because those calls dereference it without a check.
 */
package me.vd.lib.audio.player;

import static org.robolectric.shadow.api.Shadow.extract;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system's media session service, which this host lacks (its binder answers
 * nothing): a controller's commands reach the session's callback, and the session's flags and
 * metadata reach the controllers. One session at a time.
 */
public final class SessionRouting {
    /**
     * Set by the session shadow; null after reset. The Handler is never kept, so every forwarded
     * call runs on the caller's own thread.
     */
    static MediaSession.Callback callback;
    /**
     * Stored as a long though setFlags takes an int; getFlags hands back the widened value.
     */
    static long flags;
    /**
     * Every controller constructed since the last reset, in construction order.
     */
    static final List<MediaController> controllers = new ArrayList<>();

    public static void reset() {
        callback = null;
        flags = 0;
        controllers.clear();
    }

    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler handler) {
            callback = cb;
        }

        @Implementation
        protected void setFlags(int value) {
            flags = value;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Metadata is not kept here, so only controllers that exist now are told; one built
            // afterwards gets no call for this metadata.
            for (MediaController controller : controllers) {
                ((ShadowMediaController) extract(controller)).executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @RealObject private MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // The parent constructor runs first, so the shadow is set up before the controller can
            // be reached through the list.
            super.__constructor__(context, token);
            // The real controller is kept rather than the shadow, because setMetadata extracts the
            // shadow back from it.
            controllers.add(real);
        }

        @Implementation
        protected long getFlags() {
            return flags;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // The ResultReceiver is handed on as it is, so the session's callback answers the
            // caller directly.
            callback.onCommand(command, args, cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        /**
         * This class holds no state; each control goes to the one shared callback.
         */
        @Implementation protected void prepare() { callback.onPrepare(); }
        @Implementation protected void play() { callback.onPlay(); }
        @Implementation protected void pause() { callback.onPause(); }
        @Implementation protected void stop() { callback.onStop(); }
        @Implementation protected void skipToNext() { callback.onSkipToNext(); }
        @Implementation protected void skipToPrevious() { callback.onSkipToPrevious(); }
        @Implementation protected void seekTo(long pos) { callback.onSeekTo(pos); }
        @Implementation protected void sendCustomAction(String action, Bundle args) { callback.onCustomAction(action, args); }
    }
}
