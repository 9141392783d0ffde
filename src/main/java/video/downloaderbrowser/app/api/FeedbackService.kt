/*
 * Declares a Retrofit suspend endpoint that posts a caller-built JSON body to user/feedback and
 * returns a BaseResponse.
 */
package video.downloaderbrowser.app.api

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import video.downloaderbrowser.app.model.BaseResponse

interface FeedbackService {
    @Headers("Content-Type: application/json")
    @POST("user/feedback")
    suspend fun submitFeedback(@Body body: RequestBody): BaseResponse<Any>
}
