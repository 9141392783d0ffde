package me.vd.lib.http

import okhttp3.OkHttpClient

/**
 * HTTP客户端提供者接口
 */
interface HttpClientProvider {
    /**
     * 创建OkHttpClient实例
     * @return OkHttpClient实例
     */
    fun createClient(): OkHttpClient
}
