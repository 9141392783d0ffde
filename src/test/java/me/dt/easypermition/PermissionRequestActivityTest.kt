/*
 * Drives PermissionRequestActivity under Robolectric through each outcome of a single storage
 * permission request, checking which PermissionListener callbacks fire and in what order. Each
 * test first sets the grant state, and optionally the rationale flag, on Robolectric's shadows,
 * then launches through request(). Where a system answer is needed, the test replays it by calling
 * onRequestPermissionsResult with the request code and permissions that the activity last asked
 * for.
 */
package me.dt.easypermition

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import me.dt.easypermition.callback.PermissionListener
import me.dt.easypermition.callback.RationaleCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionRequestActivityTest {
    private val permission = Manifest.permission.READ_EXTERNAL_STORAGE
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each callback appends one entry, so comparing the whole list checks both which callbacks ran
     * and that no others did.
     */
    private val events = ArrayList<String>()
    private var rationale: RationaleCallback? = null

    private val listener = object : PermissionListener {
        override fun permissionGranted() { events.add("granted") }
        override fun permissionDenied(requestCode: Int, permissions: Array<String>) { events.add("denied " + permissions.joinToString()) }
        override fun permissionDeniedAndNeverAsk(requestCode: Int, permissions: Array<String>) { events.add("neverAsk " + permissions.joinToString()) }
        override fun showRationale(requestCode: Int, permissions: Array<String>, callback: RationaleCallback?) {
            events.add("rationale")
            // Kept so that a test can answer the rationale and let the request continue.
            rationale = callback
        }
    }

    /** Launches the request from a host activity and starts the request activity it asked for. */
    private fun request(): Activity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionRequestActivity.launch(host, arrayOf(permission), listener)
        // Robolectric does not start the activity that launch asked for, so the intent is taken
        // from the host's shadow and the request activity is built from it.
        val intent = shadowOf(host).nextStartedActivity
        // Only create() runs, yet the tests observe callbacks right after it, so the activity
        // checks and requests the permission during creation.
        return Robolectric.buildActivity(PermissionRequestActivity::class.java, intent).create().get()
    }

    @Test
    fun grantedPermissionCallsGranted() {
        shadowOf(app).grantPermissions(permission)
        val activity = request()
        assertEquals(listOf("granted"), events)
        // An already granted permission needs no system dialog: granted fires alone and the
        // activity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionGoesThroughRationaleThenDenied() {
        shadowOf(app).denyPermissions(permission)
        // With the rationale flag set, the activity stops at showRationale and requests nothing
        // until proceed is called.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val activity = request()
        assertEquals(listOf("rationale"), events)

        rationale!!.proceed()
        // The shadow records the activity's requestPermissions call, which supplies the request
        // code and the permission list to answer with.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("rationale", "denied $permission"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedWithoutRationaleIsNeverAsk() {
        shadowOf(app).denyPermissions(permission)
        val activity = request()
        val asked = shadowOf(activity).lastRequestedPermission
        // Without the rationale flag, a denial is reported as never-ask, with no rationale step
        // before the request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("neverAsk $permission"), events)
    }

    @Test
    fun anInterruptedRequestIsDenied() {
        shadowOf(app).denyPermissions(permission)
        val activity = request()
        val asked = shadowOf(activity).lastRequestedPermission
        // Empty arrays are what the system delivers when a request is interrupted. The listener
        // still receives the requested permission as denied, and the activity finishes.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf<String>(), intArrayOf())
        assertEquals(listOf("denied $permission"), events)
        assertTrue(activity.isFinishing)
    }
}
