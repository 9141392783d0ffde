/*
 * getConfigFromService builds a Retrofit client for the stored host, requests the site-centre
 * config kind, then unwraps and decodes the answer, stores it in websitesConfigVO and reports to
 * the ConfigCallback. The object is the single instance from getInstance, and websitesConfigVO is
 * written from the io thread that ran the fetch.
 */
package me.vd.lib.site.center

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.site.center.api.ConfigApi
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.WebsiteCentre
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Holds the site centre's config (fetched once from the backend's common config, then kept) and
 * the host app's callback.
 */
class SiteCenterManager private constructor() {

    /**
     * Keeps the last successful config; a failed fetch leaves it as it was, so it is null only
     * until the first success.
     */
    var websitesConfigVO: WebsiteCentre? = null

    var dn: Boolean = false

    var siteCenterCallback: SiteCenterCallback? = null
        private set

    fun setSiteCenterCallback(callback: SiteCenterCallback) {
        siteCenterCallback = callback
    }

    /**
     * Fetches the site centre config from the backend host saved under KEY_HOST. The callback runs
     * on a background thread; on success the config is kept in websitesConfigVO.
     */
    fun getConfigFromService(context: Context, callback: ConfigCallback) {
        // Retrofit rejects a base URL whose path does not end in '/', so a stored host needs one.
        val host = MmkvHelper.getInstance().getString("KEY_HOST", "https://cdn.example/vu/")
        val api = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(host)
            .build()
            .create(ConfigApi::class.java)
        api.appCommonConfig(Locale.getDefault().country, APP_TYPE, CONFIG_TYPE_SITE_CENTER)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                // The envelope is {"Result": 1 on success, "ErrCode", "Reason", "data"}; data is
                // Base64 text that decodes to the config's JSON.
                val gson = Gson()
                // Turning the typed response back into a tree lets the fields be read by name;
                // asJsonObject throws if the response is not a JSON object.
                val envelope = gson.toJsonTree(response).asJsonObject
                val data = envelope.get("data")
                if (envelope.get("Result")?.asInt != 1 || data == null || data.isJsonNull) {
                    // A missing ErrCode becomes -1 and a missing or null Reason becomes null; for
                    // example {"Result":0} gives onFail(-1, null).
                    callback.onFail(envelope.get("ErrCode")?.asInt ?: -1, envelope.get("Reason")?.takeIf { !it.isJsonNull }?.asString)
                } else {
                    // An exception here, from bad Base64 or bad JSON, is passed by RxJava to the
                    // error handler below, which reports -1 with its message.
                    val json = String(Base64.decode(data.asString, Base64.DEFAULT), Charsets.UTF_8)
                    val centre = gson.fromJson(json, WebsiteCentre::class.java)
                    websitesConfigVO = centre
                    callback.onSuccess(centre)
                }
            }, { error ->
                callback.onFail(-1, error.message)
            })
    }

    interface ConfigCallback {
        fun onSuccess(data: WebsiteCentre?)

        fun onFail(code: Int, msg: String?)
    }

    companion object {
        /** The app's code on the backend (the host app's appType). */
        const val APP_TYPE = 2006

        /** The common config kind that holds the site centre. */
        const val CONFIG_TYPE_SITE_CENTER = 4

        private val instance = SiteCenterManager()

        @JvmStatic
        fun getInstance(): SiteCenterManager = instance
    }
}
