/*
 * Supplies an OkHttpClient built with every builder default, adding no timeouts, interceptors or
 * other settings.
 */
package me.vd.lib.http

import okhttp3.OkHttpClient

/**
 * 默认的HTTP客户端提供者
 * 提供基础的OkHttpClient配置
 */
class DefaultHttpClientProvider : HttpClientProvider {
    override fun createClient(): OkHttpClient {
        // 构建默认的OkHttpClient配置
        return OkHttpClient.Builder()
            .build()
    }
}
