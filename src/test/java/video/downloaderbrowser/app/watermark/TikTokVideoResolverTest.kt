/*
 * Tests TikTokVideoResolver.parseVideoId against a MockWebServer that stands in for both the API
 * host and the CDN. Each test builds a resolver through resolver(), which installs a dispatcher,
 * starts the server and swaps the resolver's client for one that rewrites every URL to the server.
 * resolve() turns the callback into a blocking call that returns a pair. The pair is 0 with the
 * address on success, or the error code with its message on failure. The success test follows the
 * whole chain: video id, detail request, play address, then redirect.
 */
package video.downloaderbrowser.app.watermark

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import me.vd.lib.browser.videoparse.urlparsor.ParseCallback
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gives the resolver's client an interceptor that sends every request to [server], keeping the path and query. */
internal fun sendToServer(resolver: Any, server: MockWebServer) {
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    // Reflection replaces the private detailApiOkHttp field. It must run before parseVideoId, or
    // requests would leave the test machine.
    TikTokVideoResolver::class.java.getDeclaredField("detailApiOkHttp").apply { isAccessible = true }.set(resolver, client)
}

/**
 * The TikTok API host is served by a MockWebServer on 127.0.0.1: the resolver's client is given an
 * interceptor that sends every request there, keeping the path and query.
 */
@RunWith(RobolectricTestRunner::class)
class TikTokVideoResolverTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun resolver(dispatch: (RecordedRequest) -> MockResponse): TikTokVideoResolver {
        // The dispatcher is set before start(), and each test gets its own server instance, so
        // routes never leak between tests.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = dispatch(request)
        }
        server.start()
        val resolver = TikTokVideoResolver()
        sendToServer(resolver, server)
        return resolver
    }

    /**
     * A CountDownLatch of 1 blocks until either callback fires. The 10-second await is asserted,
     * so a callback that never comes fails the test instead of returning the initial pair.
     */
    private fun resolve(resolver: TikTokVideoResolver, link: String): Pair<Int, String> {
        val latch = CountDownLatch(1)
        var result = 0 to ""
        resolver.parseVideoId(link, object : ParseCallback<String> {
            override fun onSuccess(result: String) = done(0 to result)
            override fun onError(errorCode: Int, errorMsg: String) = done(errorCode to errorMsg)
            fun done(r: Pair<Int, String>) {
                result = r
                latch.countDown()
            }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun shareLinkGivesIdThenDetailThenRedirectedAddress() {
        val resolver = resolver { request ->
            when (request.path!!.substringBefore('?')) {
                "/aweme/v1/aweme/detail/" -> MockResponse().setBody(
                    """{"aweme_detail":{"video":{"play_addr":{"url_list":["https://v16.tiktokcdn.example/play/7012345"]}}}}""")
                "/play/7012345" -> MockResponse().setResponseCode(302).setHeader("Location", "/video/7012345.mp4")
                else -> MockResponse().setBody("mp4")
            }
        }
        // The id is the path segment after /video/. The lang=en query does not become part of it,
        // as the aweme_id=7012345& check below shows.
        val (code, url) = resolve(resolver, "https://www.tiktok.com/@someone/video/7012345?lang=en")
        assertEquals(0, code)
        // The play address answers 302 with a relative Location. The result is that target
        // resolved against the server, not the play URL from the detail JSON.
        assertEquals("http://127.0.0.1:${server.port}/video/7012345.mp4", url)
        // takeRequest gives requests in arrival order, so the first one is the detail call.
        val detail = server.takeRequest()
        assertTrue(detail.path!!.startsWith("/aweme/v1/aweme/detail/?aweme_id=7012345&"))
        assertEquals("1", detail.getHeader("sdk-version"))
    }

    @Test
    fun linkWithoutVideoAndApiErrorsAreReported() {
        val resolver = resolver { MockResponse().setResponseCode(404) }
        // A link with no /video/ segment fails with -1 and an empty message before any request is
        // made, as the zero request count confirms.
        assertEquals(-1 to "", resolve(resolver, "https://www.tiktok.com/@someone"))
        assertEquals(0, server.requestCount)
        // The HTTP status of the failed detail call comes back as the error code.
        assertEquals(404, resolve(resolver, "https://www.tiktok.com/@someone/video/42").first)
        // a detail answer without a play address
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"aweme_detail":{}}""")
        }
        // A detail body with no play_addr is reported as -1.
        assertEquals(-1, resolve(resolver, "https://www.tiktok.com/@someone/video/42").first)
    }
}
