package me.vd.lib.audio.player.ui.adapter.loader;

import android.widget.ImageView;

import com.bumptech.glide.e;
import com.bumptech.glide.h;

/**
 * Delivers embedded art bytes from an AlbumArtTask into one ImageView, using the loader's
 * transformation and placeholders.
 */
final class ArtViewTarget implements AlbumArtTask.OnArtReadyListener {
    final ImageView view;
    final AlbumArtLoader loader;

    ArtViewTarget(AlbumArtLoader loader, ImageView view) {
        this.loader = loader;
        this.view = view;
    }

    @Override
    public final void onArtReady(byte[] data) {
        h requestBuilder = e.b(loader.context).a(data)
                .a(loader.getTransformation())
                .a(loader.placeholderId)
                .b(loader.placeholderId);
        // Loads into the view only after extraction finishes; a newer request on the same view
        // replaces it.
        requestBuilder.a(view);
    }
}
