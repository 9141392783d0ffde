/*
 * Opens AppIntroActivity through its startActivity helper and walks the three-page pager with the
 * single action button. It checks the button text, that back on the last page does not close the
 * activity, and how AppIntroPrefs.shouldShowIntro and the close icon change. open returns null
 * when the helper started nothing, which happens with checkOnlyShowOnce after the intro has been
 * closed once.
 */
package me.vd.lib.appintro

import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import me.vd.lib.appintro.prefs.AppIntroPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIntroActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    private fun open(checkOnlyShowOnce: Boolean): AppIntroActivity? {
        AppIntroActivity.startActivity(launcher, checkOnlyShowOnce)
        // No started intent means startActivity declined to show the intro.
        val intent = shadowOf(launcher).nextStartedActivity ?: return null
        return Robolectric.buildActivity(AppIntroActivity::class.java, intent).setup().get()
    }

    @Test
    fun threePagesWithNextAndDoneThenStoresShownFlag() {
        val activity = open(false)!!
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val action = activity.findViewById<Button>(R.id.action)
        assertEquals(3, pager.adapter!!.count)

        // Each click moves one page on; the button reads Next on the middle page and Done on the
        // last.
        action.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals("Next", action.text.toString())
        action.performClick()
        assertEquals(2, pager.currentItem)
        assertEquals("Done", action.text.toString())

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Back on the last page neither finishes the activity nor changes shouldShowIntro; only
        // Done does.
        assertFalse(AppIntroPrefs.shouldShowIntro(app))

        action.performClick()
        assertTrue(activity.isFinishing)
        assertTrue(AppIntroPrefs.shouldShowIntro(app))
    }

    @Test
    fun showOnceAndCloseIconFollowTheShownFlag() {
        val first = open(true)!!
        // On a first show-once launch the close icon is hidden. It is visible on a later launch
        // made without the show-once check.
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.iv_close).visibility)
        first.findViewById<View>(R.id.iv_close).performClick()

        // After the intro has been closed, a show-once launch starts nothing.
        assertNull(open(true))
        assertEquals(View.VISIBLE, open(false)!!.findViewById<View>(R.id.iv_close).visibility)
    }
}
