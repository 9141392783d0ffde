/*
 * Declares the RxJava Retrofit endpoints for fetching remote configuration and registering a user,
 * each returning its payload inside a BaseResponse envelope.
 */
package video.downloaderbrowser.app.api

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import video.downloaderbrowser.app.model.BaseResponse
import video.downloaderbrowser.app.model.vo.UserVO

interface UserConfigService {
    /**
     * The config payload is typed as a plain String, so any structure within it is left to the
     * caller to parse.
     */
    @GET("common/v2/config")
    fun getConfig(
        @Query("countryCode") countryCode: String,
        @Query("appType") appType: Int,
        @Query("configType") configType: Int
    ): Observable<BaseResponse<String>>

    /**
     * Same path as getConfig with an added lang query parameter.
     */
    @GET("common/v2/config")
    fun getConfigWithLang(
        @Query("countryCode") countryCode: String,
        @Query("appType") appType: Int,
        @Query("lang") language: String,
        @Query("configType") configType: Int
    ): Observable<BaseResponse<String>>

    /**
     * Takes a prebuilt JSON RequestBody; the header declares JSON content and the envelope carries
     * a UserVO.
     */
    @POST("user/register")
    @Headers("Content-Type: application/json")
    fun register(
        @Body body: RequestBody
    ): Observable<BaseResponse<UserVO>>

    @GET("common/v2/config")
    fun getConfigByType(
        @Query("countryCode") countryCode: String,
        @Query("appType") appType: Int,
        @Query("configType") configType: Int
    ): Observable<BaseResponse<String>>
}
