/*
 * Describes one website entry, read by Gson from the JSON keys named in @SerializedName. Because
 * name has no default, Gson cannot use a no-argument constructor and skips the Kotlin defaults. A
 * missing url therefore reads as null, and a missing clearWatermark reads as false.
 */
package video.downloaderbrowser.app.model.home

import com.google.gson.annotations.SerializedName

data class HomeWebsiteModel(
    @SerializedName("icon")
    var picUrl: String? = null,
    @SerializedName("url")
    var url: String? = "",
    @SerializedName("name")
    val name: String?,
    @SerializedName("containInstruction")
    val hasInstruction: Boolean = false,
    @SerializedName("clearWatermark")
    val clearWatermark: Boolean = false,
    @SerializedName("containInstructionUrl")
    val containInstructionUrl: String? = ""
)
