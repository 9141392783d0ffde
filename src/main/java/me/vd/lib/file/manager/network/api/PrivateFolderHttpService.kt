/*
 * Declares the private-folder HTTP endpoints as Retrofit suspend functions, each returning a
 * BaseResponse envelope that Gson fills from the Result, ErrCode, Reason and data keys. create and
 * syncFileList post a JSON body typed Any. modifyPwd posts form fields. forgetPwd, info and
 * getFileList pass their values as query parameters. The companion builds one shared service from
 * HttpManager's client and FileApiManager's host. It also offers a URL test that marks the info
 * and syncFileList calls as silent background requests, and holds the request body class.
 */
package me.vd.lib.file.manager.network.api

import com.google.gson.annotations.SerializedName
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.io.Serializable

import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFolderInfo
import me.vd.lib.file.manager.network.api.PrivateFolderHttpService.Companion.BaseResponse
import me.vd.lib.http.HttpManager

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every call returns the response envelope; callers check isSuccess, which is true only when
 * Result equals 1.
 */
interface PrivateFolderHttpService {

    /**
     * 查询私密空间信息
     */
    @GET(value = "privateFolder/info")
    suspend fun checkPrivateFolder(@Query("userId") uid: Long): BaseResponse<PrivateFolderInfo>

    /**
     * 设置私密空间密码，并创建私密空间
     */
    @Headers("Content-Type: application/json")
    @POST(value = "privateFolder/create")
    suspend fun createPrivateFolder(@Body info: Any): BaseResponse<Any?>

    /**
     * 找回私密空间密码
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST(value = "privateFolder/forgetPwd")
    suspend fun findPrivateFolderPwd(@Query("userId") uid: Long, @Query("email") email: String): BaseResponse<String>

    /**
     * 获取私密空间文件列表
     */
    @GET(value = "privateFolder/getFileList")
    suspend fun getPrivateFiles(@Query("userId") uid: Long): BaseResponse<List<PrivateFile>>

    /**
     * 修改私密空间密码
     */
    @FormUrlEncoded
    @POST(value = "privateFolder/modifyPwd")
    suspend fun resetPrivateFolderPwd(
        @Field("userId") uid: Long,
        @Field("oldPwd") oldPwd: String,
        @Field("newPwd") newPwd: String
    ): BaseResponse<Any?>

    /**
     * 同步私密空间文件列表
     */
    @Headers("Content-Type: application/json")
    @POST(value = "privateFolder/syncFileList")
    suspend fun syncPrivateFiles(@Body info: Any): BaseResponse<Any?>

    /**
     * isSuccess compares result with STATE_SUCCESS, and result defaults to 0, so a response
     * without a Result key counts as failed.
     */
    companion object {

        /**
         * 响应结果状态
         */
        const val STATE_SUCCESS = 1

        /**
         * 检查是否为需要忽略 loading or error 的请求
         * 主用于 「隐私空间」打开时，静默进行的接口请求
         */
        fun checkBackgroundRequest(url: String): Boolean {
            // Matches by substring on the whole URL, so query strings do not matter. For example,
            // ".../privateFolder/info?userId=5" returns true, while
            // ".../privateFolder/getFileList" returns false.
            return url.contains("privateFolder/info") ||
                    url.contains("privateFolder/syncFileList")
        }

        /**
         * 请求 api 实例
         */
        fun getInstant() = instant
        // The synchronized lazy lets concurrent first callers build only one instance, and
        // getInstant returns that same object. The JvmName makes the Java getter instant() instead
        // of getInstant(), which avoids clashing with the explicit getInstant function.
        @get:JvmName("instant") val instant by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // Built once on first access and then reused, so the host is read only once and later
            // host changes are not picked up.
            Retrofit.Builder()
                .client(HttpManager.getInstance().client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .baseUrl(FileApiManager.instance.host)
                .build()
                .create(PrivateFolderHttpService::class.java)
        }

        /**
         * 响应体
         */
        class BaseResponse<T> : Serializable{

            //是否成功
            val isSuccess : Boolean
                get() = STATE_SUCCESS == result

            /**
             * 错误提示
             */
            @SerializedName("Reason")
            var msg:String ?= null

            /**
             * 错误码
             */
            @SerializedName("ErrCode")
            var errorCode:Int = 0

            /**
             * Result
             */
            @SerializedName("Result")
            var result:Int = 0

            /**
             * Has no SerializedName, so Gson reads the lowercase "data" key, and the field stays
             * null when the response lacks it.
             */
            var data:T ?= null

        }

        /**
         * 请求体
         */
        class PrivateFolderRequestBody: Serializable {
            /**
             * No field here has a SerializedName, so when this object is posted as JSON, the keys
             * are the property names as written, for example userId and passWord.
             */
            var userId:Long = 0
            var passWord:String = ""
            var email:String = ""

            /**
             * 删除列表
             */
            var delFileList:List<String> = emptyList()

            /**
             * 新增列表
             */
            var addFileList:List<PrivateFile> = emptyList()

            /**
             * modifyPwd sends its passwords as form fields, so these fields matter only if
             * this body is posted.
             */
            var oldPwd:String = ""
            /**
             * Every field has a non-null default, so Gson writes empty strings and [] for unset
             * values rather than leaving the keys out.
             */
            var newPwd:String = ""
        }
    }
}
