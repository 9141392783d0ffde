/*
 * Checks which picture AlbumArtLoader puts into an ImageView for a MusicLibrary track, and that
 * the loader does not keep finished tasks. Each source gets a PNG of a different shape, either as
 * a file on disk or as an album-art stream registered with the content resolver. loadedAspect runs
 * the main looper until the view holds a bitmap other than the placeholder, then reads that
 * bitmap's width-to-height ratio to tell which source was used. Glide is torn down after each
 * test.
 */
package me.vd.lib.audio.player.ui.adapter.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import me.vd.lib.audio.player.R;
import me.vd.lib.audio.player.service.music.MusicData;
import me.vd.lib.audio.player.service.music.MusicLibrary;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtLoaderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** A PNG of the given size: the shapes tell the sources apart. */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Returns ten times width over height as an int, so a 30x10 bitmap gives 30 and a 12x10 one
     * gives 12. It stops waiting after 10 s and then reads whatever drawable is shown.
     */
    private int loadedAspect(String mediaId) throws InterruptedException {
        ImageView view = new ImageView(context);
        // The view is never attached to a window, so it is given a non-zero 40x40 size by hand.
        view.layout(0, 0, 40, 40);
        // a positive size rounds the corners and keeps the picture's shape
        new AlbumArtLoader(context, 2).loadAlbumArt(mediaId, view);
        long end = System.currentTimeMillis() + 10_000;
        // the placeholder shows first, then the art
        while (!(view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.ic_play_place_holder)
                && System.currentTimeMillis() < end) {
            // Idling delivers what the loader posted to the main thread, and the sleep gives
            // background decoding time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() * 10 / bitmap.getHeight();
    }

    @Test
    public void artFileFirstThenTheMediaStore() throws Exception {
        File art = new File(context.getCacheDir(), "cover.png");
        Files.write(art.toPath(), png(30, 10));
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/7"), new ByteArrayInputStream(png(12, 10)));
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/8"), new ByteArrayInputStream(png(12, 10)));
        // MusicLibrary is static state shared by all tests, so it is cleared before this test's
        // tracks are added.
        MusicLibrary.clear();
        MusicLibrary.add(new MusicData("7", "with cover", null, null, null, 1000L, "/music/7.mp3", art.getPath()));
        MusicLibrary.add(new MusicData("8", "without cover", null, null, null, 1000L, "/music/8.mp3", ""));

        // 30 shows that track 7 used its 30x10 cover file and not its 12x10 stream. 12 shows that
        // track 8, whose art path is empty, fell back to the stream registered for id 8.
        assertEquals(30, loadedAspect("7"));
        assertEquals(12, loadedAspect("8"));
    }

    @Test
    public void finishedEmbeddedArtTasksAreNotKept() throws Exception {
        MusicLibrary.clear();
        MusicLibrary.add(new MusicData("9", "no art anywhere", null, null, null, 1000L, "/music/9.mp3", ""));
        AlbumArtLoader loader = new AlbumArtLoader(context, 2);
        AlbumArtTask previous = null;
        // Three loads of the same track. Each load waits until the last entry in loader.tasks is a
        // new task, not the one seen before, and that task has FINISHED.
        for (int i = 0; i < 3; i++) {
            ImageView view = new ImageView(context);
            view.layout(0, 0, 40, 40);
            loader.loadAlbumArt("9", view);
            long end = System.currentTimeMillis() + 10_000;
            // each load falls back to the embedded picture, which this file lacks
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                AlbumArtTask last = loader.tasks.isEmpty() ? null : loader.tasks.get(loader.tasks.size() - 1);
                // Comparing with previous keeps a task left over from an earlier round from ending
                // the wait.
                if (last != null && last != previous && last.getStatus() == android.os.AsyncTask.Status.FINISHED) {
                    previous = last;
                    break;
                }
                Thread.sleep(20);
            }
        }
        // Three finished loads leave a single entry, so finished tasks are removed and do not pile
        // up.
        assertEquals(1, loader.tasks.size());
    }

    @After
    public void tearDown() {
        // Clears Glide's shared state so later tests start without cached requests or bitmaps.
        Glide.tearDown();
    }
}
