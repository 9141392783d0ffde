/*
 * Receives embedded art bytes from an AlbumArtTask and loads them through Glide into its view with
 * the loader's transformation and placeholder, so they look like art from the other sources.
 */
package me.vd.lib.audio.player.ui.adapter.loader;

import android.widget.ImageView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

final class ArtViewTarget implements AlbumArtTask.OnArtReadyListener {
    final ImageView view;
    final AlbumArtLoader loader;

    ArtViewTarget(AlbumArtLoader loader, ImageView view) {
        this.loader = loader;
        this.view = view;
    }

    @Override
    public final void onArtReady(byte[] data) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(loader.context).load(data)
                .transform(loader.getTransformation())
                .placeholder(loader.placeholderId)
                .error(loader.placeholderId);
        requestBuilder.into(view);
    }
}
