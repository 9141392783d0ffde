/*
 * Checks that a download made from several URLs becomes a MultiDownloadTask, which fetches each
 * part and muxes them into one MP4. Each part served is a small single-track MP4 built here with
 * mp4parser. Success means the output holds both tracks, the reported total equals the file size,
 * and the cache is removed.
 */
package me.vd.lib.download.model.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import me.vd.lib.download.DownloadTestBase;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.model.DownloadData;

public class MultiDownloadTaskTest extends DownloadTestBase {

    /** An MP4 holding one AAC track of a few ADTS frames (AAC LC, 44.1 kHz, stereo). */
    private byte[] audioMp4(int seed) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        // Builds 20 frames, each a 7-byte header followed by 100 pattern bytes. The frame length
        // of 107 is spread over three header bytes: 107>>11 is 0, so 0x80 is unchanged;
        // (107>>3)&0xFF is 13; and ((107&7)<<5)|0x1F is 96|31, which is 127.
        for (int frame = 0; frame < 20; frame++) {
            int length = 7 + 100;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(bytes(100, seed + frame));
        }
        // The seed is in the file names, so building both parts does not overwrite the first one
        // in the cache folder.
        File aac = new File(app.getCacheDir(), "part" + seed + ".aac");
        Files.write(aac.toPath(), adts.toByteArray());
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
        File mp4 = new File(app.getCacheDir(), "part" + seed + ".mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return Files.readAllBytes(mp4.toPath());
    }

    @Test
    public void partsDownloadAndMuxIntoOneMp4() throws Exception {
        files.put("/dash/video.mp4", audioMp4(1));
        files.put("/dash/audio.mp4", audioMp4(2));
        // Passing a list of URLs instead of a single URL is what makes the manager create a
        // multi-part task.
        DownloadData data = new DownloadData(0, "dash", List.of(server.url("/dash/video.mp4").toString(),
                server.url("/dash/audio.mp4").toString()), "video/mp4", "", "https://page.example/dash", "");

        AbstractDownloadTask task = BrowserDownloadManager.getInstance().createNewDownload(data);
        assertTrue(task instanceof MultiDownloadTask);
        task.start();
        await(() -> task.getDownloadTaskStatus() == 4 || task.getDownloadTaskStatus() == 5);

        assertEquals(4, task.getDownloadTaskStatus());
        File dest = new File(DownloadCallbacks.getVideoDownloadPath() + "dash.mp4");
        // Two tracks in the result show that both downloaded parts were muxed into the destination
        // file.
        assertEquals(2, MovieCreator.build(dest.getPath()).getTracks().size());
        assertEquals(dest.length(), task.getTotalBytes());
        assertFalse(new File(task.getCachePath()).exists());
        assertTrue(events.contains("complete:dash"));
    }
}
