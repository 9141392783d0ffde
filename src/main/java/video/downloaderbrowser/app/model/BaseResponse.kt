/*
 * Gson fills these nullable fields from the JSON keys named in the annotations.
 */
package video.downloaderbrowser.app.model

import com.google.gson.annotations.SerializedName

/**
 * The backend's answer envelope: {"Result": 1 on success, "ErrCode", "Reason", "data"}.
 */
class BaseResponse<T> {
    @SerializedName("Result")
    var result: Int? = null

    @SerializedName("ErrCode")
    var errCode: Int? = null

    @SerializedName("Reason")
    var msg: String? = null

    @SerializedName("data")
    var data: T? = null

    /**
     * A missing Result (null) or any value other than 1 counts as failure.
     */
    val isSuccess: Boolean
        get() = result == 1
}
