/*
 * Tracks the most recently resumed activity through a weak reference, so the router can launch
 * from it without keeping it alive. Every other lifecycle callback does nothing.
 */
package me.vd.android.lib_router.page

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class PageObserver : Application.ActivityLifecycleCallbacks {

    private var topActivityRef: WeakReference<Activity>? = null

    override fun onActivityResumed(activity: Activity) {
        // Not cleared on pause or destroy; the value stays until another activity resumes or the
        // activity is garbage collected.
        topActivityRef = WeakReference(activity)
    }

    fun getTopActivity(): Activity? {
        return topActivityRef?.get();
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }


    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
