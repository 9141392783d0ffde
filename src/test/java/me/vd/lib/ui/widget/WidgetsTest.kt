/*
 * Checks the shared widgets under Robolectric, each test using a FragmentActivity built for its
 * own test instance. It covers views built from a hand-made attribute set, the pager indicator's
 * measured size, and dialogs. The bottom dialog test shows the same fragment twice under one tag
 * and expects only one fragment in the manager.
 */
package me.vd.lib.ui.widget

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import me.vd.lib.R
import me.vd.lib.ui.widget.dialog.BottomFragmentDailog
import me.vd.lib.ui.widget.dialog.LoadingDialog
import me.vd.lib.ui.widget.viewpager.indicator.IndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * The smallest possible BottomFragmentDailog: its content is a single TextView.
     */
    class TextDialog : BottomFragmentDailog() {
        override fun createContentView(): View = TextView(context).apply { text = "dialog" }
    }

    @Test
    fun viewsInflateWithTheirAttributes() {
        // Builds the attributes in code so the views read them as if inflated from XML.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.cpv_progress_width, "10dp").addAttribute(R.attr.roundRadius, "6dp").build()
        val ring = CircleProgressView(activity, attrs)
        ring.progress = 40
        RoundLayout(activity, attrs)
        PointView(activity).initBall(0f, 0f, 100f, 100f)
        assertEquals(40, ring.progress)
    }

    @Test
    fun indicatorMeasuresOneSliderPerPageAndFollowsThePager() {
        val pager = ViewPager(activity)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, obj: Any) = view === obj
        }
        val indicator = IndicatorView(activity).setSliderWidth(8f, 16f).setSliderHeight(8f).setSliderGap(8f)
        indicator.setupWithViewPager(pager)
        // measure(0, 0) passes UNSPECIFIED in both directions, so the result is the size the view
        // asks for.
        indicator.measure(0, 0)
        // Three pages give three sliders with two gaps between them. Two sliders of 8, two gaps of
        // 8 and one slider of 16 make 48, and the height is the slider height, 8.
        assertEquals(2 * (8 + 8) + 16, indicator.measuredWidth)
        assertEquals(8, indicator.measuredHeight)
    }

    @Test
    fun dialogsShowAndABottomDialogShowsOnce() {
        val loading = LoadingDialog(activity)
        loading.show()
        loading.setLoadingContent("Loading")
        assertTrue(loading.isShowing)

        val dialog = TextDialog()
        dialog.show(activity.supportFragmentManager, "a")
        dialog.show(activity.supportFragmentManager, "a")
        // Idling the main looper runs the pending fragment transactions before the fragments are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        // The second show under the same tag does not add a second fragment.
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
