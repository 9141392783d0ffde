/*
 * Gson-mapped website entry; each annotated field reads the JSON key named in @SerializedName.
 * isMoreBtn and isGoldCoin have no annotation, so they use their own names as keys. Serializable
 * allows Java serialization of the whole entry.
 */
package me.vd.lib.site.center.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class HomeWebsiteModel(
    @SerializedName("icon")
    var picUrl: String? = null,
    @SerializedName("url")
    var url: String = "",
    @SerializedName("name")
    val name: String?,
    @SerializedName("containInstruction")
    val hasInstruction: Boolean = false,
    @SerializedName("containInstructionUrl")
    val containInstructionUrl: String = "",
    var isMoreBtn: Boolean = false,
    var isGoldCoin: Boolean = false,
    @SerializedName("clearWatermark")
    val clearWatermark: Boolean = false
) : Serializable {
    companion object {
    }
}
