/*
 * Checks the user registration run by UserModule. On a first start of MainActivity a user id is
 * obtained, kept as JSON under "user" in MMKV and given with the backend host to FileApiManager.
 * With no network nothing is registered, and a success answer carrying no user leaves the id at 0
 * with registration no longer in progress.
 */
package video.downloaderbrowser.app.user

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import me.dt.libbase.json.JsonParser
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.network.api.FileApiManager
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import video.downloaderbrowser.app.Backend
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.model.vo.UserVO
import video.downloaderbrowser.app.util.AppUtils
import video.downloaderbrowser.app.waitUntil

@RunWith(RobolectricTestRunner::class)
class UserModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.use()
        // a first start: nothing registered yet in this process either
        UserModule::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(UserModule.instance, null)
        UserModule.instance.isRegistering = false
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = Backend.release()

    @Test
    fun firstStartRegistersKeepsTheUserAndGivesItsIdToTheFileApi() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { UserModule.instance.getUserId() != 0L }

        val id = UserModule.instance.getUserId()
        assertEquals(id, JsonParser.fromJson(MmkvHelper.getInstance().getString("user", ""), UserVO::class.java)!!.userId)
        assertEquals(id, FileApiManager.getInstance().userId)
        assertEquals(Backend.url, FileApiManager.getInstance().host)
    }

    @Test
    fun doesNotRegisterOffline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network becomes a Wi-Fi one in the DISCONNECTED state, so the connectivity
        // check finds no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        UserModule.instance.registerUser()
        // Read straight after the call, with no wait, so registerUser must end offline without
        // leaving the flag set.
        assertFalse(UserModule.instance.isRegistering)
        assertEquals(0L, UserModule.instance.getUserId())
        assertNotEquals(null, Backend.url)
    }

    @Test
    fun aSuccessWithoutAUserLetsALaterCallRegisterAgain() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        // A success envelope with no data field, so the answer holds no user.
        server.enqueue(MockResponse().setBody("""{"Result":1,"ErrCode":0,"Reason":""}"""))
        Backend.use(server.url("/vu/").toString())
        AppUtils.isGranted = true // as the start finds the granted storage permission
        UserModule.instance.registerUser()
        // Waits for the one request and for the flag to clear, so the id is read only after the
        // answer was handled.
        waitUntil { server.requestCount == 1 && !UserModule.instance.isRegistering }
        assertEquals(0L, UserModule.instance.getUserId())
        server.shutdown()
    }
}
