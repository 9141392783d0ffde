/*
 * Retrofit endpoint for the common config, filtered by country code, app type and config type.
 */
package me.vd.lib.site.center.api

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ConfigApi {

    @GET("common/v2/config")
    fun appCommonConfig(
        @Query("countryCode") countryCode: String?,
        @Query("appType") appType: Int,
        @Query("configType") configType: Int
    ): Observable<Any>
}
