/*
 * Disposes the stored Rx requests of a destroyed activity.
 */
package video.downloaderbrowser.app.helper

import android.app.Activity
import video.downloaderbrowser.app.api.DisposableManager

/**
 * Clean-up when an activity is destroyed: its pending requests are disposed (BaseObserver files
 * them under the activity's class name).
 */
object ActivityDestroyHelper {
    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        // The key is Class.toString(), which starts with "class ", so code that adds requests must
        // build the key the same way.
        DisposableManager.clear(activity.javaClass.toString())
    }
}
