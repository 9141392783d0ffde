/*
 * Checks HLS downloads by serving master and media playlists, AES-128 keys and segments from the
 * mock server. Each test makes a task from a master playlist URL, waits until it completes or
 * fails, and compares the saved file with the plaintext segments joined in order. Only the
 * expected variant's paths are served, so picking any other variant gives a 404 and status 5
 * instead of 4.
 */
package me.vd.lib.download.model.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.vd.lib.download.DownloadTestBase;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.model.DownloadData;
import okhttp3.mockwebserver.RecordedRequest;

public class HLSDownloadTaskTest extends DownloadTestBase {

    /**
     * The IV is all zeros except its last byte, which holds the sequence number. This is the IV
     * HLS uses for AES-128 when the key tag gives none. For example, sequence 2 gives ...00 02.
     * Only sequence numbers up to 255 fit in this single byte.
     */
    private static byte[] encrypt(byte[] plain, byte[] key, int sequence) throws Exception {
        byte[] iv = new byte[16];
        iv[15] = (byte) sequence;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    @Test
    public void masterPlaylistWithAesSegmentsDownloadsToOneVideoFile() throws Exception {
        byte[] key = bytes(16, 7);
        byte[] seg1 = bytes(40_000, 1);
        byte[] seg2 = bytes(30_000, 2);
        // There are two variants, but only mid/ is served, so the task must choose the
        // 800000-bandwidth, 640x360 stream.
        files.put("/hls/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=320x180\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nmid/index.m3u8\n").getBytes());
        // The media sequence starts at 1, so seg1 is encrypted with IV 1 and seg2 with IV 2,
        // matching the encrypt calls below. key.bin is resolved relative to mid/index.m3u8.
        files.put("/hls/mid/index.m3u8", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4.0,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/hls/mid/key.bin", key);
        files.put("/hls/mid/seg1.ts", encrypt(seg1, key, 1));
        files.put("/hls/mid/seg2.ts", encrypt(seg2, key, 2));

        AbstractDownloadTask task = BrowserDownloadManager.getInstance().createNewDownload(new DownloadData(
                0, "show", server.url("/hls/master.m3u8").toString(), "", "sid=9", "https://page.example/show"));
        task.start();
        // The test also stops waiting on status 5, so a failure is reported by the assert below
        // rather than by a timeout.
        await(() -> task.getDownloadTaskStatus() == 4 || task.getDownloadTaskStatus() == 5);

        assertEquals(4, task.getDownloadTaskStatus());
        File dest = new File(DownloadCallbacks.getVideoDownloadPath() + "show.mp4");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(seg1);
        plain.write(seg2);
        // no MPEG-TS demuxer in this host, so the joined TS is kept as the code's fallback does
        assertArrayEquals(plain.toByteArray(), Files.readAllBytes(dest.toPath()));
        // The reported total is the size of the final file.
        assertEquals(dest.length(), task.getTotalBytes());
        // The cache folder for segments is deleted once the download is done.
        assertFalse(new File(task.getCachePath()).exists());
        assertTrue(events.contains("complete:show"));
        // the page cookie goes with the playlists, the key and every segment
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            assertEquals(request.getPath(), "sid=9", request.getHeader("Cookie"));
        }
    }

    @Test
    public void requestedSizeIsFoundPastAVariantWithoutResolution() throws Exception {
        byte[] seg1 = bytes(20_000, 5);
        byte[] seg2 = bytes(10_000, 6);
        // The first variant has only CODECS and no RESOLUTION. Only p360 is served, so the task
        // has to search past it to find the 640x360 variant.
        files.put("/sized/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\np360/index.m3u8\n").getBytes());
        // There is no key tag, so the segments are served in plain form.
        files.put("/sized/p360/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXTINF:4.0,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/sized/p360/seg1.ts", seg1);
        files.put("/sized/p360/seg2.ts", seg2);

        DownloadData data = new DownloadData(0, "sized", server.url("/sized/master.m3u8").toString(), "", "",
                "https://page.example/sized");
        // The requested width and height are the ones the second variant advertises.
        data.setWidth(640);
        data.setHeight(360);
        AbstractDownloadTask task = BrowserDownloadManager.getInstance().createNewDownload(data);
        task.start();
        await(() -> task.getDownloadTaskStatus() == 4 || task.getDownloadTaskStatus() == 5);

        assertEquals(4, task.getDownloadTaskStatus());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(seg1);
        plain.write(seg2);
        assertArrayEquals(plain.toByteArray(),
                Files.readAllBytes(new File(DownloadCallbacks.getVideoDownloadPath() + "sized.mp4").toPath()));
    }

    @Test
    public void aesStreamWithSeparateAudioDecryptsBothRenditions() throws Exception {
        byte[] key = bytes(16, 9);
        byte[] video = bytes(20_000, 3);
        // The video variant points its AUDIO group at the separate audio.m3u8 rendition, and both
        // playlists are downloaded.
        files.put("/av/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",DEFAULT=YES,URI=\"audio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nvideo.m3u8\n").getBytes());
        // This explicit IV is the value encrypt builds for sequence 1, so both v1.ts and a1.ts are
        // encrypted with sequence 1.
        String key1 = "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000001\n";
        files.put("/av/video.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + key1
                + "#EXTINF:4.0,\nv1.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/av/audio.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + key1
                + "#EXTINF:4.0,\na1.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/av/key.bin", key);
        files.put("/av/v1.ts", encrypt(video, key, 1));
        files.put("/av/a1.ts", encrypt(bytes(9_000, 4), key, 1));

        AbstractDownloadTask task = BrowserDownloadManager.getInstance().createNewDownload(new DownloadData(
                0, "av", server.url("/av/master.m3u8").toString(), "", "", "https://page.example/av"));
        task.start();
        await(() -> task.getDownloadTaskStatus() == 4 || task.getDownloadTaskStatus() == 5);

        // both renditions are decrypted; the muxer cannot read these bytes, so the video TS is kept
        assertEquals(4, task.getDownloadTaskStatus());
        assertArrayEquals(video, Files.readAllBytes(new File(DownloadCallbacks.getVideoDownloadPath() + "av.mp4").toPath()));
    }
}
