/*
 * Tests AllWebsiteActivity against a MockWebServer on the loopback address. setUp points the
 * stored host key at the server's /vu/ path and clears SiteCenterManager's cached config, so each
 * test starts without a cached config. serveConfig queues one answer whose data field holds the
 * JSON config encoded as Base64. The activity is launched through AllWebsiteActivity.startActivity
 * from a plain launcher activity, with a callback that records every site it is asked to open.
 * awaitLoaded waits for the progress bar to go away, and the tests then read tab titles, pager
 * pages and the server's request count.
 */
package me.vd.lib.site.center

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.HomeWebsiteModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AllWebsiteActivityTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own server, port and
     * response queue.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A bare activity used only as the context for startActivity; its shadow holds the intent that
     * call produces.
     */
    private val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    /**
     * Collects every HomeWebsiteModel passed to openUrl, in call order.
     */
    private val opened = ArrayList<HomeWebsiteModel?>()

    /**
     * Two tabs, the second marked isAdult, so hiding adult content leaves one tab; the first tab
     * has two sites, so position 1 on its page is the second site.
     */
    private val config = """{"title":"Sites","websiteTabs":[
        {"title":"Video","eventName":"video","isAdult":false,"websites":[
            {"name":"Vimeo","url":"https://vimeo.com","icon":""},{"name":"Dailymotion","url":"https://dailymotion.com"}]},
        {"title":"Adult","eventName":"adult","isAdult":true,"websites":[{"name":"A","url":"https://a.example"}]}]}"""

    @Before
    fun setUp() {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        MmkvHelper.init(app)
        // The request path is later expected to be /vu/common/v2/config, so the client appends its
        // path to this base rather than replacing it.
        MmkvHelper.getInstance().put("KEY_HOST", server.url("/vu/").toString())
        // Clearing the cached config forces the first open of each test to fetch; the cache test
        // relies on that first open filling it.
        SiteCenterManager.getInstance().websitesConfigVO = null
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The config is wrapped as Base64 text in data with Result 1 and ErrCode 0; the failure test
     * sends Result 0 and null data instead.
     */
    private fun serveConfig() = server.enqueue(MockResponse().setBody(
        """{"Result":1,"ErrCode":0,"Reason":"","data":"${Base64.getEncoder().encodeToString(config.toByteArray())}"}"""))

    private fun open() = openController().get()

    /**
     * The intent startActivity produced is taken from the launcher's shadow, then built and set
     * up, which runs create, start and resume.
     */
    private fun openController(): ActivityController<AllWebsiteActivity> {
        AllWebsiteActivity.startActivity(launcher, false, object : SiteCenterCallback {
            override fun openUrl(data: HomeWebsiteModel?) { opened.add(data) }
            override fun gotoSettingPage(activity: Activity?) {}
        })
        val intent = shadowOf(launcher).nextStartedActivity
        return Robolectric.buildActivity(AllWebsiteActivity::class.java, intent).setup()
    }

    /**
     * Advances the main looper 20 ms at a time for up to 500 rounds, sleeping 10 ms of real time
     * between rounds so work off the main thread can finish. It stops once loadingPb is GONE, then
     * idles 100 ms more for the pages. If loading never ends, it returns after about 10 s of
     * looper time and 5 s of real sleep without failing.
     */
    private fun awaitLoaded(activity: AllWebsiteActivity) {
        val progress = activity.findViewById<ProgressBar>(R.id.loadingPb)
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (progress.visibility == View.GONE) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Reads the tab texts in tab order, so the comparisons also check order.
     */
    private fun tabTitles(activity: AllWebsiteActivity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.websiteTabLayout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun showsTabsFromServerAndOpensTappedSite() {
        serveConfig()
        val activity = open()
        awaitLoaded(activity)

        val request = server.takeRequest()
        // The fetch must go to the config path under the stored host, with configType 4.
        assertEquals("/vu/common/v2/config", request.requestUrl.encodedPath())
        assertEquals("4", request.requestUrl.queryParameter("configType"))
        assertEquals("Sites", activity.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        assertEquals(listOf("Video", "Adult"), tabTitles(activity))

        // The pager's first child is taken as the first tab's list; clicking position 1 must hand
        // the second site to openUrl, and single also fails if anything else was opened.
        val page = activity.findViewById<ViewPager>(R.id.viewPager).getChildAt(0) as RecyclerView
        page.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("https://dailymotion.com", opened.single()!!.url)
    }

    @Test
    fun tabPagesAreRebuiltAfterARotation() {
        serveConfig()
        val controller = openController()
        awaitLoaded(controller.get())
        // recreate rebuilds the activity as a rotation would; the new instance must show the two
        // sites of the first tab again.
        controller.recreate()
        awaitLoaded(controller.get())
        val page = controller.get().findViewById<ViewPager>(R.id.viewPager).getChildAt(0) as RecyclerView
        assertEquals(2, page.adapter!!.itemCount)
    }

    @Test
    fun adultTabsFollowTheSwitchAndCacheIsReused() {
        serveConfig()
        awaitLoaded(open())
        // The second open happens with the switch off: a request count of 1 shows it reused the
        // config fetched by the first open, and only the non-adult tab is listed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ADULT_WEBSITE_SWITCH_BTN", false).commit()

        val activity = open()
        assertEquals(1, server.requestCount)
        assertEquals(listOf("Video"), tabTitles(activity))

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ADULT_WEBSITE_SWITCH_BTN", true).commit()
        // Turning the switch back on takes effect in the open activity only once
        // AdultWebsiteSwitchEvent is posted and the main looper runs.
        EventBus.getDefault().post(AdultWebsiteSwitchEvent())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Video", "Adult"), tabTitles(activity))
    }

    @Test
    fun failedAnswerHidesProgressAndShowsNoTabs() {
        // A failed answer must still end loading: the progress bar is hidden, no tabs are shown
        // and the cached config stays null.
        server.enqueue(MockResponse().setBody("""{"Result":0,"ErrCode":-2,"Reason":"no config of type 4","data":null}"""))
        val activity = open()
        awaitLoaded(activity)

        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loadingPb).visibility)
        assertEquals(emptyList<String>(), tabTitles(activity))
        assertNull(SiteCenterManager.getInstance().websitesConfigVO)
    }
}
