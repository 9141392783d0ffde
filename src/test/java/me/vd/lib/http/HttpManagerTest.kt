/*
 * Checks that HttpManager hands back the very OkHttpClient its provider created, compared by
 * identity rather than by equality.
 */
package me.vd.lib.http

import okhttp3.OkHttpClient
import org.junit.Assert.assertSame
import org.junit.Test

class HttpManagerTest {
    @Test
    fun handsOutTheClientOfTheProviderThatWasSet() {
        val client = OkHttpClient()
        HttpManager.getInstance().setProvider(object : HttpClientProvider {
            override fun createClient() = client
        })
        assertSame(client, HttpManager.getInstance().client)
    }
}
