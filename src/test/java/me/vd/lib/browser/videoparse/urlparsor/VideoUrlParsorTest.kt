/*
 * Feeds resource addresses to a VideoUrlParsor page by page and checks which ones it reports as
 * videos, in order, and under what address. parsorInto records only onVideoUriFind calls, into a
 * list that tolerates other threads; every other callback does nothing. Each test ends with a
 * plain .mp4 on an ordinary page and waits until it is the last entry. This relies on reports
 * keeping the order of the parseUrl calls, and the whole list is then compared at once.
 */
package me.vd.lib.browser.videoparse.urlparsor

import android.app.Application
import android.net.Uri
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.model.video.MultiVideoInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** Which resources of which pages count as videos, and the address each is offered under. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoUrlParsorTest {

    @Test
    fun resourcesAreClassifiedByPageAndAddress() {
        BrowserTestSupport.start()
        val found = CopyOnWriteArrayList<String>()
        val parsor = parsorInto(found)
        // Calls parseUrl once per resource, all with the same page address.
        fun load(page: String, vararg resources: String) = resources.forEach { parsor.parseUrl(page, Uri.parse(it)) }

        // From this page only clip.mp4, the live index.m3u8 and the fbcdn address are reported.
        // The audio playlist, the stylesheet, the .ts segment and the mp4 on the ad host are not.
        load("https://site.example/watch",
            "https://cdn.example.com/v/clip.mp4",
            "https://cdn.example.com/live/index.m3u8",
            "https://cdn.example.com/audio/index.m3u8",
            "https://cdn.example.com/style.css",
            "https://cdn.example.com/seg1.ts",
            "https://x.ad.example.com/v/advert.mp4",
            "https://video.xx.fbcdn.net/v/t42/fb.mp4?efg=1&bytestart=0&byteend=99")
        // On this page only manifest.m3u8 is reported, and its sec query is kept; the other
        // playlist and the mp4 are not.
        load("https://www.dailymotion.com/video/x1",
            "https://proxy.dmcdn.net/x/manifest.m3u8?sec=abc",
            "https://proxy.dmcdn.net/x/other.m3u8",
            "https://proxy.dmcdn.net/x/clip.mp4")
        // The HLS playlist is reported as a download.ted.com mp4 named after the talk's folder,
        // SomeTalk_2019.
        load("https://www.ted.com/talks/some_talk", "https://hls.ted.com/videos/SomeTalk_2019/hls/index.m3u8")
        // An mp4 loaded by this TikTok page is not reported at all.
        load("https://www.tiktok.com/trending", "https://cdn.example.com/v/trend.mp4")
        load("https://site.example/end", "https://cdn.example.com/v/last.mp4")
        // last.mp4 is loaded last, so once it is reported every earlier report is already in the
        // list.
        waitUntil { found.lastOrNull() == "https://cdn.example.com/v/last.mp4" }

        // The fbcdn address loses bytestart and byteend and keeps only efg=1.
        assertEquals(listOf(
            "https://cdn.example.com/v/clip.mp4",
            "https://cdn.example.com/live/index.m3u8",
            "https://video.xx.fbcdn.net/v/t42/fb.mp4?efg=1",
            "https://proxy.dmcdn.net/x/manifest.m3u8?sec=abc",
            "https://download.ted.com/talks/SomeTalk_2019.mp4?apikey=YOUR_TED_API_KEY",
            "https://cdn.example.com/v/last.mp4"
        ), found)
    }

    @Test
    fun mp4WhoseNameMerelyContainsTsIsStillAVideo() {
        BrowserTestSupport.start()
        val found = CopyOnWriteArrayList<String>()
        val parsor = parsorInto(found)
        // These names contain "ts" before .mp4, yet both must be reported like any other mp4,
        // unlike the seg1.ts segment in the other test.
        listOf("https://cdn.example.com/v/sports_highlights.mp4",
            "https://cdn.example.com/v/projects.mp4",
            "https://cdn.example.com/v/last.mp4").forEach { parsor.parseUrl("https://site.example/watch", Uri.parse(it)) }
        waitUntil { found.lastOrNull() == "https://cdn.example.com/v/last.mp4" }

        assertEquals(listOf(
            "https://cdn.example.com/v/sports_highlights.mp4",
            "https://cdn.example.com/v/projects.mp4",
            "https://cdn.example.com/v/last.mp4"
        ), found)
    }

    /** A parsor that records each video address it offers into [found]. */
    private fun parsorInto(found: MutableList<String>) = VideoUrlParsor(object : VideoUrlParsor.Listener {
        override fun onMultiFormatVideoUriFind(videoInfo: MultiVideoInfo) {}
        override fun onVideosInfoParsedFailed() {}
        // Only the reported address is kept; imgUrl and isDownloadUrl are ignored.
        override fun onVideoUriFind(url: String, imgUrl: String?, isDownloadUrl: Boolean) { found += url }
        override fun onVideoSizeChanged(video: VideoInfo) {}
        override fun onVideoInfoParsed(videoTagInfo: VideoInfoWrapper) {}
        override fun onVideoParseStart(from: String) {}
        override fun onVideoInfoUpdate(videoInfo: MultiVideoInfo) {}
    })
}
