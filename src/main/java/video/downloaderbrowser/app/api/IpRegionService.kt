/*
 * Declares an RxJava Retrofit lookup of the caller's IP region, localized by the lang query
 * parameter.
 */
package video.downloaderbrowser.app.api

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import video.downloaderbrowser.app.model.IpRegionModel

interface IpRegionService {
    /**
     * An absolute URL here overrides the base URL of whichever Retrofit instance creates this
     * service.
     */
    @GET("http://ip-api.com/json/")
    @Headers("Content-Type: application/json")
    fun getIpRegion(@Query("lang") appLanguage:String): Observable<IpRegionModel>
}
