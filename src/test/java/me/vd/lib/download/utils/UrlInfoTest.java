/*
 * Tests UrlInfo's header request against the DownloadTestBase server, and its file-kind detection
 * from the URL and the content type. The base class provides the server, the files and
 * contentTypes maps it serves, and await. The callbacks run off the test thread, so they store
 * their results in atomic references that await polls.
 */
package me.vd.lib.download.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import me.vd.lib.download.DownloadTestBase;
import okhttp3.Call;
import okhttp3.Headers;

public class UrlInfoTest extends DownloadTestBase {

    @Test
    public void requestUrlHeaderInfoReturnsTypeAndLength() throws Exception {
        // Serves 12,345 bytes at /v/clip as video/mp4. The callback must report exactly this type
        // and length.
        files.put("/v/clip", bytes(12_345, 0));
        contentTypes.put("/v/clip", "video/mp4");
        AtomicReference<Headers> received = new AtomicReference<>();
        UrlInfo.requestUrlHeaderInfo(server.url("/v/clip").toString(), (String) null, new UrlInfo.HeaderCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Headers headers) {
                received.set(headers);
            }
        });
        await(() -> received.get() != null);

        assertEquals("video/mp4", received.get().get("Content-Type"));
        assertEquals("12345", received.get().get("Content-Length"));
        // The probe asks with Range bytes=0-, meaning the whole body from offset 0.
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void requestUrlHeaderInfoReportsHttpErrorAsFailure() throws Exception {
        AtomicReference<IOException> failure = new AtomicReference<>();
        // No file is served at /none, so the error status must reach onFailure. The cookie string
        // is still sent as the Cookie header.
        UrlInfo.requestUrlHeaderInfo(server.url("/none").toString(), "a=b", new UrlInfo.HeaderCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure.set(e);
            }

            @Override
            public void onResponse(Call call, Headers headers) {
            }
        });
        await(() -> failure.get() != null);
        assertEquals("a=b", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void kindComesFromUrlThenContentType() {
        // An extension in the URL path decides the kind (m3u8, mp4, aac, docx, xlsx). Without one
        // the content type decides, so audio/mp4 gives m4a and application/pdf gives pdf. With
        // neither, the extension is "unknown".
        assertTrue(new UrlInfo("https://x.example/live/index.m3u8?t=1").isM3u8());
        assertEquals("mp4", new UrlInfo("https://x.example/a.mp4").getExt());
        UrlInfo audio = new UrlInfo("https://x.example/stream", "audio/mp4");
        assertEquals("m4a", audio.getExt());
        assertTrue(audio.isAudio());
        assertTrue(new UrlInfo("https://x.example/a.aac", "").isAudio());
        UrlInfo video = new UrlInfo("https://x.example/play", "video/mp4");
        assertTrue(video.isVideo());
        assertFalse(video.isAudio());
        assertEquals("pdf", new UrlInfo("https://x.example/get?id=1", "application/pdf").getExt());
        assertEquals("unknown", new UrlInfo("https://x.example/get", "").getExt());
        assertEquals("docx", new UrlInfo("https://x.example/report.docx").getExt());
        assertEquals("xlsx", new UrlInfo("https://x.example/sheet.xlsx").getExt());
    }
}
