/*
 * Loads album art into an ImageView through a three-step fallback. Glide first tries the file
 * returned by MusicLibrary.getArtPath, then the media store album-art URI built from the same id.
 * If both fail, an AlbumArtTask reads the picture embedded in the audio file off the main thread
 * and hands the bytes to an ArtViewTarget, which loads them into the same view. Every step uses
 * the same transformation and placeholder, and running tasks and their targets are held here so
 * the weakly referenced targets outlive the call.
 */
package me.vd.lib.audio.player.ui.adapter.loader;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.service.music.MusicLibrary;

public final class AlbumArtLoader {
    int placeholderId;
    Context context;
    ArrayList<AlbumArtTask> tasks = new ArrayList<>();
    // Holds each target strongly for as long as its task is still referenced.
    private final WeakHashMap<AlbumArtTask, ArtViewTarget> targets = new WeakHashMap<>();
    private int artSize;

    public AlbumArtLoader(Context context, int artSize) {
        this(context, artSize, R.drawable.ic_play_place_holder);
    }

    public AlbumArtLoader(Context context, int artSize, int placeholderId) {
        this.context = context;
        this.artSize = artSize;
        this.placeholderId = placeholderId;
    }

    public final void loadArt(String path, ImageView imageView) {
        loadAlbumArt(path, imageView);
    }

    /**
     * An artSize of zero or less gives a plain center crop; otherwise the value becomes the corner
     * radius in pixels, so artSize 264 gives RoundedCorners(264).
     */
    public final BitmapTransformation getTransformation() {
        return artSize <= 0 ? new CenterCrop() : new RoundedCorners(artSize);
    }

    public final void loadAlbumArt(String path, ImageView imageView) {
        String fileArt = MusicLibrary.getArtPath(path);
        // path must parse as a long, or NumberFormatException is thrown before any request starts;
        // the number is appended as an id, so "42" gives the album-art URI ending in /42.
        Uri albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(path));

        // The error(...) request runs only if loading fileArt fails, which makes the media store
        // URI the second source tried.
        Glide.with(context).load(fileArt)
                .transform(getTransformation())
                .placeholder(placeholderId)
                .error(placeholderId)
                .error(Glide.with(context).load(albumArt)
                        .transform(getTransformation())
                        .placeholder(placeholderId)
                        .error(placeholderId)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the drawable on the view as
                                // usual.
                                return false;
                            }

                            @Override
                            public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Fall back to the picture embedded in the audio file
                                String fileArt = MusicLibrary.getFilePath(path);
                                // With no audio file path there is no third step, and the view
                                // keeps the error placeholder.
                                if (!TextUtils.isEmpty(fileArt)) {
                                    ArtViewTarget viewTarget = new ArtViewTarget(AlbumArtLoader.this, imageView);
                                    AlbumArtTask task = new AlbumArtTask(fileArt, viewTarget);
                                    targets.put(task, viewTarget);

                                    task.execute(fileArt);
                                    // Tasks are kept in this list while they run; finished ones
                                    // are dropped as new ones come.
                                    for (Iterator<AlbumArtTask> it = tasks.iterator(); it.hasNext(); ) {
                                        if (it.next().getStatus() == AsyncTask.Status.FINISHED) it.remove();
                                    }
                                    tasks.add(task);
                                }
                                // False lets Glide show the error placeholder now; embedded art,
                                // if any is found, replaces it later.
                                return false;
                            }
                        }))
                .into(imageView);
    }
}
