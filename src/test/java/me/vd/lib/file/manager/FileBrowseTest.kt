/*
 * Robolectric tests of browsing the demo's tabbed list. Media rows go into the fake MediaStore,
 * the demo is started the way a host app starts it, and each ViewPager page inside the
 * CommonFileListFragment tagged TAG_MAIN_FILE is checked. listOf selects a page and returns its
 * fragment, and names reads file names from that page's adapter. Results arrive only after the
 * main looper and background work have run, so every read is preceded by FileTest.waitUntil.
 */
package me.vd.lib.file.manager

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.File
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.file.manager.ui.fragment.BaseFileFragment
import me.vd.lib.file.manager.ui.fragment.CommonFileListFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileBrowseTest {

    @Before
    fun setUp() = FileTest.setUp()

    /**
     * Unlike FileTest.startDemo, this neither drains the started-activity queue nor waits for
     * loading, so each test does its own waiting.
     */
    private fun startDemo(): MainActivity {
        val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MainActivity.startActivity(launcher)
        val intent = shadowOf(launcher).nextStartedActivity
        // Replays the intent that MainActivity.startActivity fired from a bare launcher, so the
        // real MainActivity is built with it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Page fragments are matched by simple class name through pageNames, so the index must follow
     * that list's order: 0 all, 1 video, 2 picture, 3 audio. The wait covers the time until the
     * pager has added that page with a view.
     */
    private fun listOf(activity: MainActivity, page: Int): BaseFileFragment {
        val host = activity.supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as CommonFileListFragment
        host.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = page
        FileTest.waitUntil { host.childFragmentManager.fragments.any { (it as BaseFileFragment).view != null && it.javaClass.simpleName == pageNames[page] } }
        return host.childFragmentManager.fragments.first { it.javaClass.simpleName == pageNames[page] } as BaseFileFragment
    }

    private val pageNames = listOf("AllFilesFragment", "VideoListFragment", "PictureListFragment", "AudioListFragment")

    private fun names(fragment: BaseFileFragment): List<String> {
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseMultiItemAdapter<*>
        // Every adapter item is read as a MediaModel with a non-null local path, and only the file
        // name is kept.
        return adapter.listData.map { File((it as MediaModel).mediaLocalPath!!).name }
    }

    @Test
    fun demoListsTheDevicesMediaNewestFirstPerTab() {
        // The All order should be new.jpg (300), mid.mp3 (200), old.mp4 (100). gone.mp4 is listed
        // with the newest date but deleted from disk, so its absence shows that missing files are
        // left out.
        FileTest.media("video", "old.mp4", 100)
        FileTest.media("picture", "new.jpg", 300)
        FileTest.media("audio", "mid.mp3", 200)
        val gone = FileTest.media("video", "gone.mp4", 400)
        gone.delete()

        val activity = startDemo()
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }
        val all = listOf(activity, 0)
        FileTest.waitUntil { names(all).size == 3 }
        assertEquals(listOf("new.jpg", "mid.mp3", "old.mp4"), names(all))
        // When there are rows, the empty placeholder stays hidden.
        assertEquals(View.GONE, all.requireView().findViewById<View>(R.id.vgEmpty).visibility)
        // Each type tab shows only its own kind.
        assertEquals(listOf("old.mp4"), names(listOf(activity, 1)))
        assertEquals(listOf("new.jpg"), names(listOf(activity, 2)))
        assertEquals(listOf("mid.mp3"), names(listOf(activity, 3)))
    }

    @Test
    fun emptyDeviceShowsTheEmptyState() {
        val activity = startDemo()
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }
        val all = listOf(activity, 0)
        // With no rows, the empty view turns visible and the recycler is hidden.
        FileTest.waitUntil { all.requireView().findViewById<View>(R.id.vgEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, all.requireView().findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun listKeepsItsFourTabsWhenItsViewIsRebuilt() {
        val activity = startDemo()
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }
        val host = activity.supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as CommonFileListFragment
        // Detaching and reattaching destroys and rebuilds the host's view; the new ViewPager must
        // still get an adapter with four pages.
        activity.supportFragmentManager.beginTransaction().detach(host).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(host).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, host.requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun listsLoadAgainAfterTheScreenIsRecreated() {
        FileTest.media("video", "old.mp4", 100)
        FileTest.media("picture", "new.jpg", 300)
        FileTest.media("audio", "mid.mp3", 200)
        val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MainActivity.startActivity(launcher)
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }

        controller.recreate() // rotation: MainActivity.onDestroy clears MediaManager, the loaders are kept
        // The lists must be refilled for the new activity, so the test waits on the load state
        // again and then reads the recreated instance through controller.get().
        FileTest.waitUntil { MediaManager.instance.getLoadState(3) }
        val all = listOf(controller.get(), 0)
        FileTest.waitUntil { names(all).size == 3 }
        assertEquals(listOf("new.jpg", "mid.mp3", "old.mp4"), names(all))
    }
}
