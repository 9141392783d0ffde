/*
 * Sends analytics events to Flurry and echoes them to the debug log and, optionally, to a toast.
 * Every event method builds a fresh map with createBaseParams, which holds the shared BaseDT as
 * JSON under baseDT plus today's date. It then adds its own fields and passes the map to
 * FlurryAgent.logEvent. Every method except onADEvent then calls logAndToast. All BaseDT state
 * lives in the companion, so it is shared by every DTUtil instance, and what one event stores
 * appears in all later events.
 */
package me.vd.lib.log

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.flurry.android.FlurryAgent
import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.dt.libbase.json.JsonParser
import me.vd.lib.log.api.EventNames
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.log.glog.GLog
import org.json.JSONObject

class DTUtil : IDataTracker {

    /**
     * videoUrl and websiteType are written into the shared baseData, not just this event, so later
     * page views, ad events and others keep carrying them until the next onDTEvent overwrites
     * them.
     */
    override fun onDTEvent(eventName: String, videoUrl: String, originUrl: String?, videoType: String?, contentSize: String?) {
        baseData.videoUrl = videoUrl
        originUrl?.let {
            if (it.isNotEmpty()) {
                // A malformed, null or empty originUrl leaves websiteType at its value from an
                // earlier event.
                try {
                    baseData.websiteType = URI(originUrl).host
                } catch (e: URISyntaxException) {
                    GLog.d("DTUtilLog: invalid originUrl: $originUrl")
                }
            }
        }
        // The map is built after baseData is updated, so this event's baseDT JSON already holds
        // the new videoUrl and websiteType.
        val map = createBaseParams()
        map["eventName"] = eventName
        // Null optional values become empty strings because the map holds only non-null Strings.
        map["videoType"] = videoType ?: ""
        map["contentSize"] = contentSize ?: ""
        FlurryAgent.logEvent(eventName, map)
        logAndToast(eventName, map)
    }
    override fun onLogRecommandEvent(url: String, name: String) {
        val map = createBaseParams()
        map["eventName"] = EventNames.EVENT_CLICK_RECOMMENDED_SITE
        map["url"] = url
        map["webname"] = name
        FlurryAgent.logEvent(EventNames.EVENT_CLICK_RECOMMENDED_SITE, map)
        logAndToast(EventNames.EVENT_CLICK_RECOMMENDED_SITE, map)
    }

    override fun onPageView(pageName: String) {
        val map = createBaseParams()
        map["eventName"] = EventNames.EVENT_PAGE_VIEW
        map["pageName"] = pageName
        FlurryAgent.logEvent(EventNames.EVENT_PAGE_VIEW, map)
        logAndToast(EventNames.EVENT_PAGE_VIEW, map)
    }

    override fun onLoadUrl(url: String) {
        val map = createBaseParams()
        map["eventName"] = EventNames.EVENT_LOAD_URL
        map["url"] = url
        FlurryAgent.logEvent(EventNames.EVENT_LOAD_URL, map)
        logAndToast(EventNames.EVENT_LOAD_URL, map)
    }

    /**
     * Ad events skip logAndToast, so they reach Flurry but never show in the debug log or as a
     * toast.
     */
    override fun onADEvent(eventName: String, adType: String?, adProviderType: String?) {
        val map = createBaseParams()
        map["eventName"] = eventName
        map["adType"] = adType ?: ""
        map["adProviderType"] = adProviderType ?: ""
        FlurryAgent.logEvent(eventName, map)
    }

    override fun onTabChangeEvent(eventName: String, tabName: String) {
        val map = createBaseParams()
        map["eventName"] = eventName
        map["tabName"] = tabName
        FlurryAgent.logEvent(eventName, map)
        logAndToast(eventName, map)
    }

    override fun onVideoBack(prePageName: String, videoName: String) {
        val map = createBaseParams()
        map["eventName"] = EventNames.EVENT_FILE_VIDEO_BACK
        map["page"] = prePageName
        map["videoName"] = videoName
        FlurryAgent.logEvent(EventNames.EVENT_FILE_VIDEO_BACK, map)
        logAndToast(EventNames.EVENT_FILE_VIDEO_BACK, map)
    }

    override fun logEvent(eventName: String, params: Map<String, String>?) {
        val map = createBaseParams()
        // Caller params go in after the base entries, so a caller key named baseDT or date
        // replaces the generated value.
        params?.let { map.putAll(it) }
        FlurryAgent.logEvent(eventName, map)
        logAndToast(eventName, map)
    }

    companion object {
        /**
         * Stays null until initFlurry runs, and while it is null logAndToast shows no toast.
         */
        private var appContext: Context? = null

        /**
         * Serialized anew for each event, so any change through the setters below shows up in the
         * next event.
         */
        private var baseData = BaseDT()

        private var isDebug: Boolean = false

        private var shouldShowToast: Boolean = false

        /**
         * Toasts are posted to the main looper so that events can be logged from any thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        fun initFlurry(context: Context, isDebug: Boolean, flurryKey: String, shouldShowToast: Boolean = false) {
            appContext = context
            DTUtil.shouldShowToast = shouldShowToast
            DTUtil.isDebug = isDebug
            // Flurry's own logging follows the isDebug flag.
            FlurryAgent.Builder()
                .withLogEnabled(isDebug)
                .build(context, flurryKey)
        }

        /**
         * The user id goes to Flurry and also into baseData, so it appears in each event's baseDT
         * JSON.
         */
        fun initFlurryUserInfo(userId: Long, deviceId: String) {
            FlurryAgent.setUserId(userId.toString())
            FlurryAgent.UserProperties.add("deviceId", deviceId)
            baseData.userId = userId
        }

        fun initBaseData(baseDT: BaseDT) {
            // Replaces the whole object, which drops a userId, appFlyerInfo, videoUrl or
            // websiteType set before unless baseDT already carries them, so call this before the
            // setters.
            baseData = baseDT
        }

        fun setAppFlyerInfo(appFlyerInfo: String) {
            baseData.appFlyerInfo = appFlyerInfo
        }

        private fun createBaseParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            val baseDTJson = JsonParser.toJson(baseData)
            map["baseDT"] = baseDTJson
            // A new formatter is made on each call. Locale.US keeps the digits ASCII on any
            // device, and the day follows the device's default time zone.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            map["date"] = date
            return map
        }

        private fun logAndToast(eventName: String, paramsMap: HashMap<String, String>) {
            val paramsJson = JSONObject(paramsMap).toString()
            val message = "$eventName:\n{$paramsJson}"
            GLog.d("DTUtilLog: $message")
            if (shouldShowToast && appContext != null) {
                // Captures the current context in a local so the queued toast uses the value seen
                // when it was posted.
                val context = appContext
                mainHandler.post {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
