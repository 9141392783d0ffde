/*
 * Shows the splash layout and starts MainActivity. It logs an "open_app" event carrying the
 * current epoch millis as a string, then finishes itself so Back never returns to it.
 */
package video.downloaderbrowser.app.base

import android.app.Activity
import android.os.Bundle
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.R

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        MainActivity.start(this)
        val events = mutableMapOf<String, String>()
        events["time"] = System.currentTimeMillis().toString()
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("open_app", events)

        finish()
    }
}
