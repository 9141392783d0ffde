/*
 * Keeps one process-wide OkHttpClient in a lazily created, synchronized singleton; setProvider
 * replaces the provider and rebuilds the client together under the instance lock.
 */
package me.vd.lib.http

import okhttp3.OkHttpClient

class HttpManager private constructor() {
    lateinit var client: OkHttpClient

    private var provider: HttpClientProvider? = null

    /**
     * Runs before getInstance first returns, so callers never see the lateinit client unset.
     */
    init {
        setProvider(DefaultHttpClientProvider())
    }

    @Synchronized
    fun setProvider(provider: HttpClientProvider) {
        this.provider = provider
        this.client = provider.createClient()
    }

    companion object {
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpManager()
        }

        fun getInstance(): HttpManager {
            return lazyInstance.value
        }
    }

}
