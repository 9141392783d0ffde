package me.vd.lib.audio.player.ui.adapter.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import me.vd.lib.audio.player.service.music.MusicData;
import me.vd.lib.audio.player.service.music.MusicLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtLoaderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private int loadedColor(String mediaId) throws InterruptedException {
        ImageView view = new ImageView(context);
        view.layout(0, 0, 20, 20);
        new AlbumArtLoader(context, 0).loadAlbumArt(mediaId, view);
        long end = System.currentTimeMillis() + 10_000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
    }

    @Test
    public void artFileFirstThenTheMediaStore() throws Exception {
        File art = new File(context.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            out.write(png(Color.RED));
        }
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/7"), new ByteArrayInputStream(png(Color.BLUE)));
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/8"), new ByteArrayInputStream(png(Color.BLUE)));
        MusicLibrary.clear();
        MusicLibrary.add(new MusicData("7", "with cover", null, null, null, 1000L, "/music/7.mp3", art.getPath()));
        MusicLibrary.add(new MusicData("8", "without cover", null, null, null, 1000L, "/music/8.mp3", ""));

        assertEquals(Color.RED, loadedColor("7"));
        assertEquals(Color.BLUE, loadedColor("8"));
    }
}
