/*
 * Sends named events with parameter bundles to Firebase Analytics through one instance obtained
 * from the application context on first use.
 */
package video.downloaderbrowser.app.sdk.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import video.downloaderbrowser.app.VDApplication

class Analytics {

    companion object {

        private val analytics = FirebaseAnalytics.getInstance(VDApplication.get())

        fun logEvent(name: String, bundle: Bundle) {
            analytics.logEvent(name, bundle)
        }
    }
}
