package me.vd.lib.audio.player.ui.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.service.music.MusicLibrary;
import me.vd.lib.audio.player.ui.adapter.loader.AlbumArtLoader;
import me.vd.lib.vdutils.utils.DensityUtils;

/**
 * The {@link AlbumPagerAdapter} produces pages with rotating album art
 *
 */
public final class AlbumPagerAdapter extends PagerAdapter {
    /**
     * Insertion-ordered song paths; a page's position is its index here, and each entry doubles as
     * the key for its rotation animator.
     */
    private ArrayList<String> songPaths = new ArrayList<>();
    private Context context;
    private boolean showFavorites = false;
    private boolean pendingReset = false;
    /**
     * Keyed by song path, so duplicate paths in a list share one entry and the later page's
     * animator replaces the earlier one. Entries are added per page and never removed here.
     */
    public HashMap<String, ObjectAnimator> animators = new HashMap<>();
    private AlbumArtLoader artLoader;

    public AlbumPagerAdapter(Context context) {
        this.context = context;
        // Art is sized to 88dp converted to pixels for the current screen density.
        artLoader = new AlbumArtLoader(this.context, DensityUtils.dip2px(this.context, 88.0F));
    }

    /**
     * Reloads the items from the {@link MusicLibrary}
     *
     * @param isFavorites whether to load the favorites list
     */
    public final void loadPlaylist(boolean isFavorites) {
        this.showFavorites = isFavorites;
        // Loading a list clears any pending reset before the items are replaced.
        pendingReset = false;
        if (isFavorites)
            setItems(MusicLibrary.getFavoriteList());
        else
            setItems(MusicLibrary.getSongList());
    }

    /**
     * Replaces the adapter items
     *
     * @param songs new list
     */
    private void setItems(ArrayList<String> songs) {
        songPaths.clear();
        songPaths.addAll(songs);
        notifyDataSetChanged();
    }

    /**
     * Returns the song path relating to the position in the adapter
     *
     * @param index index
     * @return the song path, or null when the index is out of range
     */
    public final String getMediaId(int index) {
        // Out-of-range indexes, including any index on an empty list, yield null rather than
        // throwing.
        if (index < 0 || index >= getCount())
            return null;
        return songPaths.get(index);
    }

    @Override
    public final int getItemPosition(Object object) {
        // The pager passes the page view: it is reported as gone so it is rebuilt for the new list.
        // AudioActivity passes a path and gets its index, or -1 when the path is not listed.
        if (object instanceof View) {
            return POSITION_NONE;
        }
        return songPaths.indexOf(object);
    }

    @Override
    public final int getCount() {
        return this.songPaths.size();
    }

    @NonNull
    @Override
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflate view
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.lib_audio_player_view_page_item, container, false);

        // Get song at position
        String song = this.songPaths.get(position);

        // Get album art view
        ImageView albumArt = itemView.findViewById(R.id.album_art);

        // Load art
        artLoader.loadAlbumArt(song, albumArt);

        // Rotating animation
        ObjectAnimator rotate = ObjectAnimator.ofFloat(itemView.findViewById(R.id.fl_cycle), "rotation", 0f, 360f);
        // One full turn takes 20 seconds at constant speed and repeats forever; the animator is
        // not started here unless it replaces a spinning page.
        rotate.setDuration(20000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(ValueAnimator.INFINITE);

        // The animator is exposed through the map so callers can start or pause the disc for a
        // given song.
        ObjectAnimator previous = animators.put(song, rotate);
        // A page rebuilt for a new list takes over the spin of the page it replaces.
        if (previous != null && previous.isStarted()) {
            if (!previous.isPaused()) rotate.start();
            previous.cancel();
        }

        // Add it
        container.addView(itemView);

        return itemView;
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
        // Only the view is removed; the song's animator stays in the map.
        container.removeView((View) view);
    }

    @Override
    public final boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }
}
