/*
 * Lazily builds and caches Retrofit clients: an RxJava one behind createService and getConfigApi,
 * and a coroutine one behind getCoroutineApi. Both use one interceptor that adds common headers to
 * each request. The host is read from MMKV only when a Retrofit instance is first built.
 */
package video.downloaderbrowser.app.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import me.dt.libbase.mmkv.MmkvHelper
import me.dt.util.system.locale.LanguageUtil

import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.api.FeedbackService
import video.downloaderbrowser.app.api.UserConfigService

object RetrofitClient {
    // Rebuilds every request with the common headers added.
    private val headerInterceptor: Interceptor = Interceptor { chain: Interceptor.Chain ->
        val requestBuilder = chain.request().headers().newBuilder()
        // Existing headers are copied first, so the common headers are appended alongside
        // annotation headers such as Content-Type.
        addCommonHeaders(requestBuilder)
        chain.proceed(chain.request().newBuilder().headers(requestBuilder.build()).build())
    }

    /**
     * Each stays null until the factory method that fills it first runs, then is reused.
     */
    private var retrofit: Retrofit? = null
    private var coroutineRetrofit: Retrofit? = null
    private var okHttpClient: OkHttpClient? = null
    private var coroutineApi: FeedbackService? = null
    private var configApi: UserConfigService? = null

    fun <T> createService(serviceClass: Class<T>): T {
        // Falls back to a default base URL when KEY_HOST is unset; once retrofit exists this value
        // goes unused.
        val host: String = MmkvHelper.getInstance().getString("KEY_HOST", "https://cdn.example/vu/")
        if (retrofit == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(headerInterceptor)
            okHttpClient = builder.build()
            retrofit = Retrofit.Builder()
                .client(okHttpClient!!)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(host)
                .build()
        }
        return retrofit!!.create(serviceClass)
    }

    fun getConfigApi(): UserConfigService {
        if (configApi == null) {
            configApi = createService(UserConfigService::class.java)
        }
        return configApi!!
    }

    fun getCoroutineApi(): FeedbackService {
        if (coroutineApi == null) {
            // Separate Retrofit with the coroutine adapter and no RxJava adapter, built once from
            // the same stored host.
            val host: String = MmkvHelper.getInstance().getString("KEY_HOST", "https://cdn.example/vu/")
            if (coroutineRetrofit == null) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(headerInterceptor)
                okHttpClient = builder.build()
                coroutineRetrofit = Retrofit.Builder()
                    .client(okHttpClient!!)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .baseUrl(host)
                    .build()
            }

            coroutineApi =  coroutineRetrofit!!.create(FeedbackService::class.java)
        }
        return coroutineApi!!
    }

    /**
     * Runs on every request through the interceptor, so language, country and deviceId reflect
     * values at send time.
     */
    fun addCommonHeaders(builder: Headers.Builder) {
        builder.add("User-Agent", "okhttp/3.12.0")
        builder.add("language", LanguageUtil.getCurrentLanguage())
        builder.add("country", LanguageUtil.getCurrentCountry())
        builder.add("versionCode", "1.0.2")
        builder.add("appType", "videodownloader")
        // When the application has no device model, the deviceId header is omitted.
        VDApplication.getInstance().getDeviceModel()?.let {
            builder.add("deviceId", it.deviceId)
        }
    }

}
