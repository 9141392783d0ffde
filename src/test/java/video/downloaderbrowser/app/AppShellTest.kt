/*
 * Runs the splash, main screen, home site grid, tabs, menus, router URIs and a failed backend
 * answer under Robolectric. setUp grants storage permissions and calls TestBackend.use() before
 * each test. siteGrid lays out the home list and its nested grid at fixed sizes so the
 * RecyclerViews bind child views that can be clicked, and loadedGrid waits until that grid has
 * children. The tests click views and read the next started intent from the shadow, so each start
 * is checked as an intent, not as a running screen.
 */
package video.downloaderbrowser.app

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.android.lib_router.Router
import me.vd.lib.appintro.AppIntroActivity
import me.vd.lib.site.center.AllWebsiteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import video.downloaderbrowser.app.base.SplashActivity
import video.downloaderbrowser.app.file.CustomFileListFragment
import video.downloaderbrowser.app.home.HomeFragment
import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.setting.SimpleWebViewActivity
import video.downloaderbrowser.app.watermark.WatermarkHandleActivity
import video.downloaderbrowser.app.whatsapp.WhatsAppFileActivity
import video.downloaderbrowser.app.widget.popup.HomeMenuPopup

/** The app's start, main screen, menus and router, with the backend stand-in as the server. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestBackend.use()
    }

    /**
     * setup() takes the activity through create to resume, so its fragments are attached when it
     * returns.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The recommended-sites grid of the home tab, once the config from the server is shown. */
    private fun siteGrid(main: MainActivity): RecyclerView? {
        // single() fails the test if the home tab is missing or added twice.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val list = home.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Without a layout pass the outer list has no child views to search, so it is measured and
        // laid out at 1080 by 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The nested grid sits inside one of the outer rows; null means the rows holding it are
        // not bound yet, and the caller tries again.
        val grid = (0 until list.childCount).map { list.getChildAt(it) }
            .firstNotNullOfOrNull { it.findViewById<RecyclerView>(R.id.recyclerView) } ?: return null
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 1500)
        // An empty grid also counts as not loaded.
        return grid.takeIf { it.childCount > 0 }
    }

    private fun loadedGrid(main: MainActivity): RecyclerView {
        var grid: RecyclerView? = null
        // The condition both checks and stores the grid, so the grid found last is returned
        // without another layout pass.
        TestBackend.idleUntil({ siteGrid(main).also { grid = it } != null })
        return checkNotNull(grid) { "the home tab shows no sites" }
    }

    @Test
    fun splashOpensMainScreenOnTheHomeTab() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Splash starts MainActivity and finishes itself; the recorded intent then builds the main
        // screen as it would be started.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.supportFragmentManager.fragments.single() is HomeFragment)
        assertEquals("home", main.currentPageName())
    }

    @Test
    fun homeTabShowsTheServersSitesAndOpensWhatEachNames() {
        val main = startMain()
        val grid = loadedGrid(main)
        // The stub's config lists eight sites.
        assertEquals(8, grid.adapter!!.itemCount)

        // WhatsApp and TikTok open their own screens.
        grid.getChildAt(0).performClick()
        assertEquals(WhatsAppFileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        grid.getChildAt(1).performClick()
        assertEquals(WatermarkHandleActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // A site with an instruction page shows it on the first tap only, then the browser.
        MmkvHelper.getInstance().put("https://m.facebook.com", true)
        grid.getChildAt(2).performClick()
        val instruction = shadowOf(main).nextStartedActivity
        assertEquals(SimpleWebViewActivity::class.java.name, instruction.component!!.className)
        assertEquals("https://docs.example/guide/Facebook", instruction.getStringExtra("extra_url"))
        // The second tap on the same tile opens the browser activity, compared by class name only.
        grid.getChildAt(2).performClick()
        assertEquals("me.vd.lib.browser.webview.WebviewActivity", shadowOf(main).nextStartedActivity.component!!.className)

        // "see all" opens the site centre.
        (grid.parent as View).rootView.findViewById<View>(R.id.seeAllLl).performClick()
        assertEquals(AllWebsiteActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabsSwitchBetweenHomeAndFiles() {
        val main = startMain()
        // Tab clicks commit fragment transactions that run only when the looper idles, hence the
        // idle before reading fragments.
        main.findViewById<View>(R.id.vgFile).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // More than one fragment may stay added, so only visibility tells which tab is showing.
        val visible = main.supportFragmentManager.fragments.filter { it.isVisible }
        assertTrue(visible.single() is CustomFileListFragment)
        assertEquals("file", main.currentPageName())
        main.findViewById<View>(R.id.vgHome).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is HomeFragment)
    }

    @Test
    fun recreatingTheMainScreenKeepsOneHomeTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        loadedGrid(controller.get())
        // a rotation: the fragment manager restores the home tab into the new activity
        val main = controller.recreate().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Counting HomeFragment instances catches a second one added on top of the restored one.
        assertEquals(1, main.supportFragmentManager.fragments.count { it is HomeFragment })
        assertEquals("home", main.currentPageName())
    }

    @Test
    fun homeSitesKeepTheirOwnNamesWhenTheGridBindsAgain() {
        val grid = loadedGrid(startMain())
        // a refresh rebinds recycled rows
        grid.adapter!!.notifyDataSetChanged()
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 1500)
        // The names must follow the config's order, so every rebound row shows its own site and
        // not a recycled row's.
        val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvWebsiteName).text.toString() }
        assertEquals(listOf("WhatsApp", "TikTok", "Facebook", "Instagram", "Twitter", "Vimeo", "Dailymotion", "TED"), names)
    }

    @Test
    fun menusOpenWhatTheirItemsName() {
        val main = startMain()
        // The circle menu is shown as a fragment tagged "home circle menu" once the looper has run
        // the transaction.
        main.findViewById<View>(R.id.circleMenu).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("home circle menu") != null)

        // The popup is built but never shown; clicks on its content view still start activities
        // through main.
        val popup = HomeMenuPopup(main)
        popup.contentView.findViewById<View>(R.id.vgSettings).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        popup.contentView.findViewById<View>(R.id.vgInstructions).performClick()
        assertEquals(AppIntroActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun routerRunsTheAppsTasksAndOpensItsPages() {
        val main = startMain()
        // A task URI runs its action directly: TASK_TOAST shows its msg parameter as a toast.
        Router.task().start("VDMaster://task.me/TASK_TOAST?msg=hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())

        // TASK_OPEN_URL hands its url parameter on as extra_url.
        Router.task().start("VDMaster://task.me/TASK_OPEN_URL?url=https://docs.example/a")
        val page = shadowOf(main).nextStartedActivity
        assertEquals(SimpleWebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://docs.example/a", page.getStringExtra("extra_url"))

        // A page URI opens the activity that its path names.
        Router.page().openPageByUri("VDMaster://page.me/setting/SettingActivity")
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedBackendAnswerShowsItsReasonInsteadOfSucceeding() {
        var succeeded = false
        // blockingFirst waits for the stub's answer; it is then passed straight to onNext instead
        // of subscribing, so the observer runs on this thread before the assertions.
        val answer = RetrofitClient.getConfigApi().getConfig("", 2006, 9).blockingFirst()
        object : BaseObserver<String>(app) {
            override fun onSuccess(data: String?) {
                succeeded = true
            }
        }.onNext(answer)
        assertFalse(answer.isSuccess)
        assertFalse(succeeded)
        // The answer's reason is shown as a toast and onSuccess is not called.
        assertEquals("no config of type 9", ShadowToast.getTextOfLatestToast())
    }
}
