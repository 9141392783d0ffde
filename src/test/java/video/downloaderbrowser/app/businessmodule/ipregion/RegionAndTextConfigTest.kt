/*
 * Checks that the main screen's startup fetches the IP region and the text config, storing the
 * country code under KEY_IP_REGION in the vd_sp preferences and the share text in VDApplication,
 * and that a failed lookup stores nothing. Each test points the app at the backend, grants storage
 * permissions and clears the text config first, then releases the backend afterwards.
 */
package video.downloaderbrowser.app.businessmodule.ipregion

import android.Manifest
import me.dt.libbase.util.sp.SpUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.IpApi
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.RegionLookupCallback
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.businessmodule.DataCallback
import video.downloaderbrowser.app.model.IpRegionModel
import video.downloaderbrowser.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class RegionAndTextConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.use()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Clearing the text config means the later non-null check proves this test loaded it, not
        // an earlier test in the same JVM.
        VDApplication.setTextConfig(null)
    }

    @After
    fun tearDown() = Backend.release()

    @Test
    fun mainScreenStoresTheRegionAndTheShareText() {
        // The pair becomes the config's shareTxt entry, read back below as shareTxt.apk.
        Backend.setConfig("2", "shareTxt" to mapOf("apk" to "Get the downloader"))
        IpApi.answer = """{"status":"success","countryCode":"BR","lat":0,"lon":0}"""
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both results arrive asynchronously, so the test waits for the stored region and the
        // loaded config together.
        waitUntil { SpUtils.get(app, "vd_sp", "KEY_IP_REGION", "") == "BR" && VDApplication.getTextConfig() != null }
        assertEquals("Get the downloader", VDApplication.getTextConfig()!!.shareTxt!!.apk)
    }

    @Test
    fun failedLookupStoresNothing() {
        IpApi.answer = """{"status":"fail","message":"reserved range","lat":0,"lon":0}"""
        var completed = false
        // The activity is only created, not set up, so its own startup lookup never runs; it just
        // backs the RegionLookupCallback.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        // The wrapper forwards results to the app's storing callback and records completion, so
        // the test can wait for the call to finish even when no result is delivered.
        IpRegionLoader.loadRegion("en", object : DataCallback<IpRegionModel> {
            val store = RegionLookupCallback(main)
            override fun onResult(data: IpRegionModel) = store.onResult(data)
            override fun onComplete() { completed = true }
        })
        waitUntil { completed }
        // A fail status leaves the stored region at its empty default.
        assertEquals("", SpUtils.get(app, "vd_sp", "KEY_IP_REGION", ""))
    }
}
