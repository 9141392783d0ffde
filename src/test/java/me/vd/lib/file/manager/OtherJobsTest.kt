/*
 * Checks several separate pieces of the file manager under Robolectric, each test starting from
 * the shared FileTest.setUp preparation. The storage header test recomputes its expected text from
 * the same size and memory utilities the screen uses, so it compares formatting rather than fixed
 * numbers. The privacy and permission tests drive the UI by clicking items in the latest popup
 * window, then read the next started activity from the activity shadow to follow where the click
 * led. The last two tests build objects directly: a Glide registry lookup for an audio cover
 * model, and a bottom bar created from a hand-built attribute set.
 */
package me.vd.lib.file.manager

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import me.dt.easypermition.PermissionRequestActivity
import me.vd.lib.file.manager.glide.cover.AudioCoverLoader
import me.vd.lib.file.manager.widget.FileBottomLayout
import me.vd.lib.vdutils.utils.FileSizeUtil
import me.vd.lib.vdutils.utils.MemoryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Storage header, privacy page, the permission helper's refusals, audio covers, the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {

    @Before
    fun setUp() = FileTest.setUp()

    @Test
    fun memoryHeaderShowsUsedAndTotalSpace() {
        val list = FileTest.fileList(FileTest.startDemo()).requireView()
        // The expected text is built from MemoryUtil values read at test time, so the assertion
        // holds for any host storage size as long as the values don't change between the screen
        // drawing and this call.
        val expected = list.context.getString(R.string.formart_memory_info,
            FileSizeUtil.formatFileSizeForM(MemoryUtil.getUsedMemory()), FileSizeUtil.formatFileSizeForM(MemoryUtil.getTotalMemory()))
        assertEquals(expected, list.findViewById<TextView>(R.id.tvStorageMemoryInfo).text.toString())
    }

    @Test
    fun privacyPolicyOpensInTheWebPage() {
        val demo = FileTest.startDemo()
        val list = FileTest.fileList(demo)
        // Selecting pager index 2 is what brings the picture list fragment into the child fragment
        // manager; the wait polls until it exists and has a view, and the lookup goes by simple
        // class name.
        list.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        FileTest.waitUntil { list.childFragmentManager.fragments.any { it.javaClass.simpleName == "PictureListFragment" && it.view != null } }
        val pictures = list.childFragmentManager.fragments.first { it.javaClass.simpleName == "PictureListFragment" }
        FileTest.click(pictures.requireView().findViewById(R.id.iv_menu))
        // The privacy item is reached through the popup that the menu click opened, which the
        // application shadow exposes as its latest popup window.
        FileTest.click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.vgPrivacyPolicy))
        // The shadow only records the started intent, so the test builds WebViewActivity from that
        // same intent itself to see which page its WebView loads.
        val intent = shadowOf(demo).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("http://docs.example/Guide/PrivacyPolicy", shadowOf(page.findViewById<WebView>(R.id.wv)).lastLoadedUrl)
    }

    /**
     * Takes the permission request the activity just started, builds PermissionRequestActivity
     * from it and answers every permission it carried with PERMISSION_DENIED under the intent's
     * request code, which defaults to 0 if absent; the final wait lets the posted reaction run.
     */
    private fun refuse(demo: MainActivity) {
        val request = shadowOf(demo).nextStartedActivity
        assertEquals(PermissionRequestActivity::class.java.name, request.component!!.className)
        val asker = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).setup().get()
        val permissions = request.getStringArrayExtra("permissions")!!
        asker.onRequestPermissionsResult(request.getIntExtra("request_code", 0), permissions, IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
        FileTest.waitUntil { true }
    }

    @Test
    fun refusedPermissionAsksAgainOrSendsToSettings() {
        val app = RuntimeEnvironment.getApplication()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both storage permissions denied, MainActivity asks for them instead of adding its
        // file list, which the empty fragment list below confirms.
        shadowOf(app).denyPermissions(*storage)
        val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MainActivity.startActivity(launcher)
        val demo = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        assertTrue(demo.supportFragmentManager.fragments.isEmpty())

        // refused with a rationale: the retry popup asks again
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        refuse(demo)
        // This click starts a fresh permission request, and the second refuse call consumes it as
        // the next started activity, so the two rounds must run in this order.
        FileTest.click(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.tvGetPermission))
        // refused for good: the guide popup opens the app's settings
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        // With the rationale flag false, the same tvGetPermission button leads to the app details
        // settings page, checked by its action and its package URI.
        refuse(demo)
        FileTest.click(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.tvGetPermission))
        val settings = shadowOf(demo).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun audioRowsGetTheirCoverLoader() {
        // The registry may return several loaders for the model; the test only needs an
        // AudioCoverLoader among them, and the path need not exist because only registration is
        // checked.
        val loaders = Glide.get(RuntimeEnvironment.getApplication()).registry.getModelLoaders(AudioCoverLoader.getAudioCoverModel("/x.mp3"))
        assertTrue(loaders.any { it is AudioCoverLoader })
    }

    @Test
    fun bottomBarKeepsTheLayoutsLabelsItsOwnIconsAndTakesANewMargin() {
        val app = RuntimeEnvironment.getApplication()
        // The attribute set overrides only the share button image, so the delete label and icon
        // must still come from the layout's defaults.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.shareFileBtnImg, "@mipmap/lib_file_manager_icon_lock").build()
        val bar = FileBottomLayout(app, attrs)
        assertEquals(app.getString(R.string.delete), bar.findViewById<TextView>(R.id.tv_delete).text.toString())
        assertEquals(R.mipmap.lib_file_manager_icon_delete, shadowOf(bar.findViewById<ImageView>(R.id.img_delete).background).createdFromResId)

        // A measure and layout inside a parent clears any pending layout request first, so a true
        // isLayoutRequested afterwards can only come from setBottomMargin(20).
        val parent = LinearLayout(app).apply { addView(bar) }
        parent.measure(0, 0)
        parent.layout(0, 0, 100, 100)
        bar.setBottomMargin(20)
        assertTrue(bar.isLayoutRequested)
    }
}
