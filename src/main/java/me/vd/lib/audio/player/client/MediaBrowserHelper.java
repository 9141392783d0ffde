/*
 * Call order matters. connect() starts an asynchronous bind, and only when the service accepts
 * does the controller exist. At that point the callbacks get the current metadata and state, the
 * subclass hook runs and the root subscription begins. disconnect() undoes this in reverse and
 * always ends in onDisconnected. Both fields null means idle, while a browser without a controller
 * means connecting or suspended.
 */
package me.vd.lib.audio.player.client;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a {@link MediaBrowserCompat} to a media browser service, makes the
 * {@link MediaControllerCompat} for its session, subscribes to the service's root and hands the
 * controller's events on to every registered callback. Subclasses hook onConnected,
 * onChildrenLoaded and onDisconnected.
 */
public class MediaBrowserHelper {

    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    /**
     * Every registered callback gets each forwarded event in registration order, and adding the
     * same callback twice delivers everything twice.
     */
    private final List<MediaControllerCompat.Callback> callbackList = new ArrayList<>();
    private final ConnectionCallback connectionCallback = new ConnectionCallback();
    /**
     * One instance, so the same object that was registered can be unregistered in disconnect().
     */
    private final ControllerCallback controllerCallback = new ControllerCallback();
    private final SubscriptionCallback subscriptionCallback = new SubscriptionCallback();

    /**
     * Non-null from connect() until disconnect(); connect() does nothing while it is set, so
     * repeated calls make no second browser.
     */
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * Returns before the connection exists, so use getMediaController only after onConnected.
     */
    public void connect() {
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
                    connectionCallback, null);
            mediaBrowser.connect();
        }
    }

    public void disconnect() {
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            // Unsubscribing needs the root, which the browser gives only while connected.
            if (mediaBrowser.isConnected()) {
                mediaBrowser.unsubscribe(mediaBrowser.getRoot());
            }
            mediaBrowser.disconnect();
        }
        mediaBrowser = null;
        // Runs even when nothing was connected, so the hook may fire more than once.
        onDisconnected();
    }

    public void onStop() {
        disconnect();
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            callbackList.add(callback);
            // A callback added after connection gets the current metadata and state at once
            // instead of waiting for the next change; null values are skipped.
            if (mediaController != null) {
                MediaMetadataCompat metadata = mediaController.getMetadata();
                if (metadata != null) callback.onMetadataChanged(metadata);
                PlaybackStateCompat state = mediaController.getPlaybackState();
                if (state != null) callback.onPlaybackStateChanged(state);
            }
        }
    }

    public MediaControllerCompat getMediaController() {
        if (mediaController == null) {
            throw new IllegalStateException("MediaController is null!");
        }
        return mediaController;
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        return getMediaController().getTransportControls();
    }

    protected void onConnected(MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    protected void onDisconnected() {
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            // The session token is available only now that the browser is connected.
            mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
            mediaController.registerCallback(controllerCallback);
            // bring the callbacks up to date with the session
            controllerCallback.onMetadataChanged(mediaController.getMetadata());
            // Unlike registerCallback, these calls pass null metadata or state on unchanged.
            controllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            // The hook runs before subscribing, so subclasses see onConnected before any
            // onChildrenLoaded.
            MediaBrowserHelper.this.onConnected(mediaController);
            mediaBrowser.subscribe(mediaBrowser.getRoot(), subscriptionCallback);
        }

        @Override
        public void onConnectionSuspended() {
            // The browser is kept, so connect() does nothing until disconnect() clears it.
            mediaController = null;
            onDisconnected();
        }
    }

    private class SubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : callbackList) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : callbackList) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            for (MediaControllerCompat.Callback callback : callbackList) {
                callback.onQueueChanged(queue);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            for (MediaControllerCompat.Callback callback : callbackList) {
                callback.onSessionEvent(event, extras);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Only the subclass hook hears of this: registered callbacks get no event, and the
            // controller field stays set.
            onDisconnected();
        }
    }
}
